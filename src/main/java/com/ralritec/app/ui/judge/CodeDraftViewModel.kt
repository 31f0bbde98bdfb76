/*
 * Keeps the code-editor state for one problem and language. It loads either a saved draft or a
 * starter template from the judge API and tracks the last saved text against the current text. It
 * also sends drafts back to the server. problemId and language must be set before loadDraft,
 * loadTemplate or saveDraft, because each request reads them at call time. Both loads pass the
 * response through applyResult before posting it, so observers see savedCode and currentCode
 * already matching that response. templateMode records which kind of load ran last, so that
 * refresh repeats it.
 */
package com.ralritec.app.ui.judge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.android.volley.Response
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.safeApiCall
import com.ralritec.app.ui.judge.data.Code
import com.ralritec.app.ui.judge.service.JudgeApiService
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Result

class CodeDraftViewModel : ViewModel() {
    private val apiService = RetroApiBuilder.getClient("https://api.learnapp.example/v2/judge/judge/", true)
            .create(JudgeApiService::class.java)

    private val resultLiveData: MutableLiveData<Result<Code, NetworkError>> = MutableLiveData()
    private var savedCode: String = ""
    private var currentCode: String = ""
    private var problemId: Int = 0
    private var language: String = ""
    private var templateMode: Boolean = false

    fun results(): LiveData<Result<Code, NetworkError>> = resultLiveData

    fun isLoading(): Boolean =
            resultLiveData.value is Result.Loading

    fun getLanguage(): String {
        return language
    }

    fun setLanguage(language: String) {
        this.language = language
    }

    fun getProblemId() = problemId

    fun setProblemId(problemId: Int) {
        this.problemId = problemId
    }

    fun getSavedCode() = savedCode

    fun setSavedCode(savedCode: String) {
        this.savedCode = savedCode
    }

    fun hasUnsavedChanges(): Boolean =
            currentCode != savedCode

    fun loadDraft(): Unit =
            run {
                templateMode = false
                apiService.getDraft(problemId, language).safeApiCall {
                    result ->
                    applyResult(result)

                    resultLiveData.value = result
                }
            }

    fun loadTemplate(): Unit =
            run {
                templateMode = true
                apiService.getTemplate(problemId, language).safeApiCall {
                    result ->
                    applyResult(result)

                    resultLiveData.value = result
                }
            }

    /**
     * Any result other than Success clears both texts, so after a failed load the editor starts
     * empty and hasUnsavedChanges is false. A Success whose code is null also gives "", while a
     * Success with null data throws on the !! unwrap.
     */
    private fun applyResult(result: Result<Code, NetworkError>): Unit =
            run {
                if (result is Result.Success) {
                    currentCode = result.data!!.code ?: ""
                    savedCode = currentCode
                }
                else {
                    currentCode = ""
                    savedCode = ""
                }
            }

    fun discardChanges(): Unit =
            run {
                currentCode = savedCode
            }

    fun refresh(): Unit =
            run {
                // templateMode is set at the start of each load, so this repeats whichever of
                // loadTemplate or loadDraft was called most recently.
                if (templateMode) {
                    loadTemplate()
                }
                else {
                    loadDraft()
                }
            }

    /**
     * The draft is built from savedCode, not currentCode. The listener receives every result
     * safeApiCall delivers, and only a Success copies the sent text into currentCode.
     */
    fun saveDraft(listener: Response.Listener<Result<Void?, NetworkError>>): Unit =
            run {
                val draft = Code(problemId, language, savedCode)
                apiService.saveDraft(draft).safeApiCall { result ->
                    if (result is Result.Success) {
                        currentCode = draft.code ?: ""
                    }

                    listener.onResponse(result)
                }
            }

    /**
     * Setting both fields to the same text makes hasUnsavedChanges false until one of them changes
     * again.
     */
    fun resetCode(fallbackCode: String): Unit =
            run {
                currentCode = fallbackCode
                savedCode = fallbackCode
            }

    /**
     * modelClass is ignored and the unchecked cast assumes the caller asked for
     * CodeDraftViewModel.
     */
    internal class CodeDraftViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CodeDraftViewModel() as T
        }
    }
}
