/*
 * Overrides the subscription check of MainActivityPresenter. When a current user is stored, its
 * cached data is pushed to the view first, then UsersRepository validates the user on an io thread
 * and the result is delivered on the main thread. On success, progress is dismissed, the server
 * message is shown if data is missing or error is set, and the data is validated before the invite
 * check. An HTTP failure with the non-auth code logs the user out and asks for a restart.
 */
package com.garleria.vpn.tv.presenters

import com.garleria.vpn.api.ApiClient
import com.garleria.vpn.api.UsersRepository
import com.garleria.vpn.api.beans.UserResponse
import com.garleria.vpn.utils.UserManagement
import com.garleria.vpn.viewMain.presenters.MainActivityPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

import timber.log.Timber

class MainActivityPresenterStream : MainActivityPresenter() {

    override fun checkSubscription() {
        val user = UserManagement.getCurrentUser()
        // With no current user, nothing happens: no cached update and no validation request.
        if (user != null)
            super.updateUserData(user)

        if (user != null) {
            UsersRepository.getInstance().validateUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: UserResponse ->
                        ifViewAttached { view -> view.dismissProgress() }
                        if (response.data == null || response.error) {
                            ifViewAttached { view -> view.showMessage(response.message) }
                        }
                        validateUserData(response.data)
                        showInviteIfNeeded()
                    }) { e: Throwable ->
                        ifViewAttached { view -> view.dismissProgress() }
                        // Only the non-auth HTTP code logs the user out; other HTTP codes and
                        // non-HTTP errors are only logged.
                        if (e is HttpException) {
                            if (e.code() == ApiClient.CODE_NON_AUTH) {
                                UserManagement.logoutUser()
                                ifViewAttached { view ->
                                    view.dismissProgress()
                                    view.showMessage("Please, restart your app and try again")
                                }
                            }
                        }
                        Timber.e(e)
                    }
        }
    }

    override fun finishFlow(response: UserResponse) {
        TODO("Not yet implemented")
    }
}
