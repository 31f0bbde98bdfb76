/*
 * Shows a profile's certificates in a list. It fetches them through a CertificateListViewModel
 * scoped to this fragment and built with profileId. It observes that model's LiveData and maps
 * Success, Error and Loading onto the base class's content, error and loading states.
 * createAdapter checks whether profileId matches app.userManager.userId to decide if items can be
 * edited. Both editing and the FAB navigate for a result to AddCertificateFragment.
 */
package com.ralritec.app.ui.profile.background.certificate

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import app.bundle.StringUtils
import com.ralritec.R
import com.ralritec.app.ui.common.actions.open
import com.ralritec.app.ui.profile.background.ExperienceListFragment
import com.ralritec.app.ui.profile.overview.CertificateAdapter
import com.ralritec.app.ui.profile.overview.OverviewMode
import com.ralritec.core.models.Result
import com.ralritec.core.models.profile.Certificate

/**
 * Displays a list of certificates either for the current user or for others.
 */
class CertificateListFragment : ExperienceListFragment() {
    private var cachedViews: HashMap<Int, View>? = null
    /**
     * Created lazily through a factory that carries profileId; the view model fetches in its init,
     * so the first access to this property starts a request.
     */
    private val viewModel: CertificateListViewModel by viewModels {
        CertificateListViewModel.CertificateListViewModelFactory(profileId)
    }
    /**
     * Set only in createAdapter; if the observer received a Success before that ran, the access
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var adapter: CertificateAdapter

    private fun observeCertificates() {
        // Tied to viewLifecycleOwner, so the observer goes away with the view, and on re-observe
        // LiveData delivers the last result again.
        viewModel.certificates.observe(viewLifecycleOwner) { result ->
            noItemsLayout.visibility = View.GONE
            when(result) {
                is Result.Success -> {
                    // Passes true when the list is null or empty, e.g. a Success carrying an empty
                    // list.
                    showContent(result.data.isNullOrEmpty())
                    // Submitting null first empties the adapter before the new list is handed
                    // over.
                    adapter.submitList(null)
                    adapter.submitList(result.data)
                }
                is Result.Error -> showError()
                is Result.Loading -> showLoading()
            }
        }
    }

    override fun loadData(profileId: Int) {
        // Loads the given id, while reload always refetches the id the view model was built with.
        viewModel.loadCertificates(profileId)
    }

    override fun reload() {
        viewModel.refresh()
    }

    override fun getEmptyButtonText() = R.string.overview_no_certificates_button

    override fun createAdapter(): CertificateAdapter {
        // For example, profileId 42 with userId 42 gives MODE_FULL_EDIT and an edit listener; any
        // other id gives MODE_FULL, no edit listener, and clicks that only open the certificate.
        val isEditMode = profileId == app.userManager.userId
        val overviewMode = if (isEditMode) OverviewMode.MODE_FULL_EDIT else OverviewMode.MODE_FULL
        val onItemClick: (Certificate) -> Unit = { item ->
            if (isEditMode) {
                onEdit(item)
            } else {
                // On another user's profile a certificate is only opened when it has a url
                if (!StringUtils.isBlank(item.url))
                    item.open(appActivity)
            }
        }
        // On others' profiles the adapter gets null, so no edit action is wired.
        val editClickListener = if (isEditMode) this::onEdit else null

        adapter = CertificateAdapter(overviewMode, onItemClick, editClickListener)
        return adapter
    }

    private fun onEdit(certificate: Certificate) {
        // Passes the certificate under the key "certificate" and uses the same request code as
        // onFabClick.
        navigateForResultWithBundle(AddCertificateFragment::class.java,
            bundleOf("certificate" to certificate), 606)
    }

    override fun onFabClick() {
        // Sends no bundle, so the target screen opens without a certificate.
        navigateForResult(AddCertificateFragment::class.java, 606)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts observing here, after the view exists, so viewLifecycleOwner is available.
        observeCertificates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleRes(R.string.certificates)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun releaseResources() {
        cachedViews?.clear()
    }
}
