/*
 * Shows a dialog with month and year wheels, preset from an optional date, and reports the picked
 * values to a callback when OK is pressed. The newInstance factory stores the date and the two
 * flags in the fragment arguments, and onCreateDialog reads them back to set the start values, the
 * year range and whether the month wheel is shown. The callback is held only in a field on the
 * instance and is not part of the saved arguments.
 */
package com.ralritec.app.ui.common.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import app.bundle.DateUtils
import com.ralritec.R
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class PickMonthYearDialog : AppCompatDialogFragment() {

  /**
   * Receives the 0-based month index, in the same form as Calendar.MONTH, and the full year.
   */
  private var listener: ((month: Int, year: Int) -> Unit)? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val selectedDate = arguments?.getSerializable(ARG_SELECTED_DATE) as? Date
    // Both flags are always put in the bundle by newInstance, so the !! assumes the fragment was
    // built through that factory.
    val showMonth = arguments?.getBoolean(ARG_SHOW_MONTH)!!
    val endsOnCurrentYear = arguments?.getBoolean(ARG_ENDS_ON_CURRENT_YEAR)!!

    val builder = AlertDialog.Builder(requireActivity(), R.style.AppDialogTheme)
    val contentView = LayoutInflater.from(requireContext())
      .inflate(R.layout.date_picker_dialog, null)

    val monthView: NumberPicker = contentView.findViewById(R.id.picker_month)
    val yearView: NumberPicker = contentView.findViewById(R.id.picker_year)

    val calendar = Calendar.getInstance()
    val _month = calendar.get(Calendar.MONTH)
    val _year = calendar.get(Calendar.YEAR)

    val (month, year) = when {
      selectedDate != null -> {
        // The selected date's fields are read in UTC, while the current month and year come from
        // the default-zone calendar above.
        val calSelected = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calSelected.time = selectedDate

        val selectedMonth = calSelected.get(Calendar.MONTH)
        val selectedYear = calSelected.get(Calendar.YEAR)

        // With the range capped at the current year, a future year is pulled back and the month is
        // kept. For example, a selection of March 2026 in 2024 opens on March 2024.
        if (endsOnCurrentYear && selectedYear > _year) {
          selectedMonth to _year
        } else {
          selectedMonth to selectedYear
        }
      }
      else -> _month to _year
    }

    monthView.visibility = if (showMonth) View.VISIBLE else View.GONE
    if (showMonth) {
      val symbols = DateUtils.localizedSymbols(context)
      val monthItems = symbols.months

      monthView.apply {
        minValue = 0
        maxValue = 11
        // The month names line up with picker values 0..11, so the value itself is the Calendar
        // month index.
        displayedValues = monthItems
        value = month
      }
    }

    yearView.apply {
      minValue = 1970
      // The upper bound is either the current year or 2099, and the lower bound is always 1970.
      maxValue = if (endsOnCurrentYear) _year else 2099
      value = year
    }

    builder.setView(contentView)

    // Passes the pickers' current values straight through, so a hidden month wheel still
    // contributes its value.
    builder.setPositiveButton(R.string.action_ok) { _, _ ->
      listener?.invoke(monthView.value, yearView.value)
    }
    builder.setNegativeButton(R.string.action_cancel, NoOpClickListener)

    return builder.create()
  }

  /**
   * Cancel only closes the dialog, and the callback is not invoked.
   */
  private object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
  }

  companion object PickDateFactory {
    private const val ARG_SELECTED_DATE = "selected_date"
    private const val ARG_SHOW_MONTH = "show_month"
    private const val ARG_ENDS_ON_CURRENT_YEAR = "ends_on_current_year"

    @JvmStatic
    fun newInstance(
      selectedDate: Date? = null,
      showMonth: Boolean = true,
      endsOnCurrentYear: Boolean = false,
      listener: ((month: Int, year: Int) -> Unit)? = null
    ): PickMonthYearDialog {

      val args = bundleOf(
        ARG_SELECTED_DATE to selectedDate,
        ARG_SHOW_MONTH to showMonth,
        ARG_ENDS_ON_CURRENT_YEAR to endsOnCurrentYear
      )

      return PickMonthYearDialog().apply {
        arguments = args
        this.listener = listener
      }
    }
  }
}
