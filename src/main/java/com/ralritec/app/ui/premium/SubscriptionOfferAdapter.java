/*
 * Shows subscription offers as tappable cards in a RecyclerView. setOffers supplies the list, and
 * onBindViewHolder hands each offer to the holder's bind, which fills in the text, the background,
 * a readable text color and the padding. A tap on a card goes to the adapter's one listener,
 * together with the offer last bound to that holder.
 */
package com.ralritec.app.ui.premium;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.SubscriptionOffer;

import app.bundle.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionOfferAdapter extends RecyclerView.Adapter<SubscriptionOfferAdapter.OfferViewHolder> {
  public interface OnOfferClickListener {
    void onOfferClick(SubscriptionOffer offer);
  }

  /**
   * Inner (non-static) class so onClick reads the adapter's current listener, so a listener set
   * after the holder was created still gets taps.
   */
  public class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private CardView card;
    /**
     * The offer most recently passed to bind. Holders are reused, so this changes as the list
     * scrolls, and it is what onClick reports.
     */
    private SubscriptionOffer offer;
    private View textContainer;
    private TextView titleView;
    private TextView descView;
    private TextView discountView;

    public OfferViewHolder(View itemView) {
      super(itemView);
      card = itemView.findViewById(R.id.offer_container);
      textContainer = itemView.findViewById(R.id.offer_text_container);
      titleView = itemView.findViewById(R.id.offer_title);
      descView = itemView.findViewById(R.id.offer_desc);
      discountView = itemView.findViewById(R.id.offer_discount);

      card.setOnClickListener(this);
    }

    /**
     * Fills both placeholders from the offer. For example, "{price_monthly} per month" with a
     * monthly price of "4.99" becomes "4.99 per month". Text without placeholders comes back
     * unchanged.
     */
    private String formatText(SubscriptionOffer offer, String text) {
      text = text.replace("{price}", offer.getPrice());
      text = text.replace("{price_monthly}", offer.getPriceMonthly());
      return text;
    }

    public void bind(SubscriptionOffer offer) {
      this.offer = offer;

      titleView.setText(formatText(offer, offer.getTitle()));
      descView.setText(formatText(offer, offer.getDescription()));
      discountView.setText(offer.getDiscount());
      // A blank discount hides the label with GONE, so it takes no space. The same blank test
      // below picks the padding.
      discountView.setVisibility(StringUtils.isBlank(offer.getDiscount()) ? View.GONE : View.VISIBLE);

      int bgColor = ColorUtils.resolveColor(card.getContext(), offer.getBackgroundColor());
      card.setCardBackgroundColor(bgColor);

      // Dark backgrounds get light text, light backgrounds get dark text
      int totalColor = Color.red(bgColor) + Color.green(bgColor) + Color.blue(bgColor);
      // Brightness is the plain sum of the three channels, from 0 to 765. For a background of
      // 0x336699 that is 51 + 102 + 153 = 306, which is below 500, so the light colors are used.
      // White sums to 765 and gets the dark ones.
      if (totalColor < 500) {
        titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.white_primary));
        descView.setTextColor(ContextCompat.getColor(descView.getContext(), R.color.white_secondary));
      } else {
        titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.black_primary));
        descView.setTextColor(ContextCompat.getColor(descView.getContext(), R.color.black_secondary));
      }

      int cardSpacingRes = StringUtils.isBlank(offer.getDiscount())
          ? R.dimen.subscription_offer_padding
          : R.dimen.subscription_offer_padding_discount;
      int cardSpacing = card.getResources().getDimensionPixelOffset(cardSpacingRes);
      // Only the sides are padded; the top and bottom are forced to 0.
      textContainer.setPadding(cardSpacing,0, cardSpacing, 0);
    }

    @Override
    public void onClick(View v) {
      // With no listener set, the tap does nothing.
      if (listener != null) listener.onOfferClick(offer);
    }
  }

  private List<SubscriptionOffer> offers = new ArrayList<>();
  private OnOfferClickListener listener;

  @Override
  public void onBindViewHolder(@NonNull OfferViewHolder holder, int position) {
    holder.bind(offers.get(position));
  }

  @NonNull
  @Override
  public OfferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new OfferViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription_offer, parent, false));
  }

  public void setOffers(List<SubscriptionOffer> offers) {
    // Keeps the given list itself, not a copy, and rebinds every row. The list must not be null,
    // since getItemCount reads its size.
    this.offers = offers;
    notifyDataSetChanged();
  }

  public void setListener(OnOfferClickListener listener) {
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return offers.size();
  }
}
