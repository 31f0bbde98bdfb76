/*
 * Runs the onboarding sign-in actions and reports their outcomes to the UI as LiveData events.
 * These are email login, social login, email signup and two warm-up sequences that run after
 * sign-in. Each action sets loadingState to 1 and calls a service on the App singleton. When the
 * callback arrives, it posts the result or a completion event and moves loadingState to 0 (idle)
 * or 2 (error). The email, password and credential of the last attempt stay readable after the
 * call.
 */
package com.ralritec.app.ui.onboarding

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.android.volley.Response
import com.google.android.gms.auth.api.credentials.Credential
import com.ralritec.app.App
import com.ralritec.core.web.AuthenticationResult
import app.courses.CourseRepository
import app.courses.SingleLiveEvent

class AuthViewModel : ViewModel() {

    private val _smartLockCompleted = SingleLiveEvent<Unit>()
    val smartLockCompleted: LiveData<Unit> = _smartLockCompleted

    private val _signupCompleted = SingleLiveEvent<Unit>()
    val signupCompleted: LiveData<Unit> = _signupCompleted
    
    /**
     * A value of 2 is kept until the next action sets 1. Nothing in this class clears it back to
     * 0.
     */
    private val _loadingState = SingleLiveEvent<Int>() // 0: Idle, 1: Loading, 2: Error
    val loadingState: LiveData<Int> = _loadingState
    
    // Results
    private val _socialLoginResult = SingleLiveEvent<AuthenticationResult>()
    val socialLoginResult: LiveData<AuthenticationResult> = _socialLoginResult
    
    private val _loginResult = SingleLiveEvent<AuthenticationResult>()
    val loginResult: LiveData<AuthenticationResult> = _loginResult
    
    private val _signupResult = SingleLiveEvent<AuthenticationResult>()
    val signupResult: LiveData<AuthenticationResult> = _signupResult

    // App instance, resolved lazily
    private val appLazy = lazy { App.getInstance() }
    private val app get() = appLazy.value

    // Credentials of the last login or signup attempt
    var credential: Credential? = null
        private set
    var email: String? = null
        private set
    var password: String? = null
        private set

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it. The reset to idle
     * runs 500 ms later on that thread.
     */
    private fun resetLoadingDelayed() {
        Handler().postDelayed({
            _loadingState.value = 0
        }, 500)
    }

    fun startAutoSignIn() {
        _loadingState.value = 1
        // Calls are chained through callbacks: features first, then courses, then a 2000 ms delay,
        // then the completion event.
        app.userSession.fetchAvailableFeatures {
            app.adManager.fetchCourses(object : CourseRepository.LoadCallback{
                override fun onComplete() {
                    // resetLoadingDelayed is called first but waits its own 500 ms. So
                    // signupCompleted fires at about 2000 ms and idle follows at about 2500 ms.
                    Handler().postDelayed({
                        resetLoadingDelayed()
                        _signupCompleted.sendNull()
                    }, 2000)
                }

                override fun onFailure() {
                    _loadingState.value = 2 // Error
                }
            })
        }
    }

    fun startCredentialSignIn() {
        _loadingState.value = 1
        app.userSession.fetchAvailableFeatures {
            app.refreshSession(object : App.OutcomeCallback {
                override fun onSuccess() {
                    Handler().postDelayed({
                        // Same timing as the auto sign-in: the event comes at about 2000 ms and
                        // idle at about 2500 ms after the refresh succeeds.
                        _smartLockCompleted.sendNull()
                        resetLoadingDelayed()
                    }, 2000)
                }

                override fun onError() {
                    _loadingState.value = 2 // Error
                }
            })
        }
    }

    /**
     * The values are stored before the request, so they are already set when an observer of
     * loginResult reads them.
     */
    fun loginWithEmail(email: String, password: String, credential: Credential?) {
        this.email = email
        this.password = password
        this.credential = credential
        _loadingState.value = 1
        // Loading returns to 0 on any response. The AuthenticationResult is passed through
        // unchanged.
        app.userManager.login(email, password, Response.Listener { authInfo ->
             _loadingState.value = 0
             _loginResult.value = authInfo
        })
    }

    fun loginWithSocial(service: String, accessToken: String, accessTokenExtra: String) {
        _loadingState.value = 1
        app.userManager.loginWithSocial(service, accessToken, accessTokenExtra, Response.Listener { authInfo ->
            _loadingState.value = 0
            _socialLoginResult.value = authInfo
        })
    }

    fun signUpWithEmail(email: String, password: String, name: String) {
        this.email = email
        this.password = password
        // The credential is cleared so that one from an earlier login does not stay attached to
        // this signup.
        this.credential = null
        _loadingState.value = 1
        // register takes name before password, which is a different order from this method's
        // parameters.
        app.userManager.register(email, name, password, Response.Listener { authInfo ->
            _loadingState.value = 0
            _signupResult.value = authInfo
        })
    }
}
