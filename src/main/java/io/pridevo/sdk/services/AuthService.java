/*
 * Signs users in and out through the Parse user API, checks that each signed-in or current user
 * has a bound company, and tests role membership by querying Parse roles. signIn chains the login,
 * a fetch-and-company check, and then a SignInEvent on the default EventBus. signOut posts
 * SignOutEvent only when the logout succeeds. currentUser yields null when no user is cached and
 * otherwise runs the same company check. A role check finds the role by name and then searches
 * that role's users relation for the given object id.
 */
package io.pridevo.sdk.services;

import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.boltsinternal.Task;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.SupportedRole;
import io.pridevo.sdk.domain.UserEntity;
import io.pridevo.sdk.eventbus.SignInEvent;
import io.pridevo.sdk.eventbus.SignOutEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AuthService extends DaoAwareService {

    private static final String TAG = AuthService.class.getSimpleName();
    private static AuthService instance = null;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static AuthService getInstance() {
        if (instance == null) {
            instance = new AuthService();
        }
        return instance;
    }

    private AuthService() {
        // empty
    }

    public Task<Boolean> isCompanyManager(UserEntity user) {
        return isUserInSupportedRole(user, SupportedRole.ROLE_COMPANY_MANAGER);
    }

    public Task<Boolean> isCompanyEmployee(UserEntity user) {
        return isUserInSupportedRole(user, SupportedRole.ROLE_COMPANY_EMPLOYEE);
    }

    /**
     * Uses the same relation lookup as the manager and employee checks, only against a different
     * role name.
     */
    public Task<Boolean> isCompanyAuthToken(UserEntity authToken) {
        return isUserInSupportedRole(authToken, SupportedRole.ROLE_COMPANY_AUTH_TOKEN);
    }

    /**
     * The returned task fails if the login fails, if the user is not authenticated, or if the user
     * has no company.
     */
    public Task<UserEntity> signIn(final String userName, final String password) {
        return UserEntity.logInInBackground(userName, password)
            .onSuccessTask(task -> verifyUserForPermissions(task.getResult()))
            .onSuccessTask(task -> {
                UserEntity user = task.getResult();
                // The event is posted before the returned task completes with the user, so
                // subscribers may run before the caller's continuation.
                EventBus.getDefault().post(new SignInEvent());
                return Task.forResult(user);
            });
    }

    /**
     * Returns nothing, so the caller cannot see whether logout worked; failures and cancellation
     * are only logged, and no SignOutEvent is posted for them.
     */
    public void signOut() {
        UserEntity.logOutInBackground()
            .continueWith(task -> {
                if (task.isCancelled()) {
                    Log.e(TAG, "Unable to signOut due invocation task is canceled.");
                    return null;
                }
                if (task.isFaulted()) {
                    Log.e(TAG, "Unable to signOut due error", task.getError());
                    return null;
                }
                // Runs on Task.BACKGROUND_EXECUTOR, so subscribers receive SignOutEvent on a
                // background thread.
                EventBus.getDefault().post(new SignOutEvent());
                return null;
            }, Task.BACKGROUND_EXECUTOR);
    }

    public Task<UserEntity> currentUser() {
        ParseUser currentUser = UserEntity.getCurrentUser();
        // With no cached user, the task succeeds with a null result instead of failing;
        // CompanyService and the catalog lookups depend on that.
        if(currentUser == null) {
            return Task.forResult(null);
        }
        return verifyUserForPermissions(currentUser);
    }

    public Task<Void> resetPassword(String emailForResetPassword) {
        // This check runs before the email is touched, so in B2C mode even a null argument
        // produces a failed task and not an exception.
        if(PrideVoSDK.getInstance().isB2C())
            return Task.forError(new RuntimeException("Not permitted to ResetPassword in B2C mode."));

        // A null argument throws NullPointerException here rather than failing the returned task.
        String emailTrimmed = emailForResetPassword.trim();
        if(TextUtils.isEmpty(emailTrimmed))
            return Task.forError(new RuntimeException("Invalid email: Please type correct email address."));

        Map<String, String> params = new HashMap<>();
        // The trimmed email is sent as the username parameter of the cloud function.
        params.put("username", emailTrimmed);
        params.put("schema", "");

        return ParseCloud.callFunctionInBackground("requestPasswordReset", params);
    }

    private Task<UserEntity> verifyUserForPermissions(ParseUser user) {
        // The check runs on the local user object before any network call.
        if(!user.isAuthenticated()) {
            return Task.forError(new RuntimeException("User not authenticated."));
        }
        // The server is contacted only if the user's data is not already available; the result is
        // cast to UserEntity.
        return user.fetchIfNeededInBackground()
                    .onSuccessTask(task -> {
                        UserEntity fetchedUser = (UserEntity) task.getResult();
                        // A user without a company is rejected in both modes; only the error
                        // message depends on the B2C flag.
                        if(fetchedUser.getCompany()==null)
                            return Task.forError(new RuntimeException(PrideVoSDK.getInstance().isB2C() ? "Wrong authorization (no bound company) in B2C mode." : "User rejected, only company users are permitted."));
                        return Task.forResult(fetchedUser);
                     });
    }

    private Task<Boolean> isUserInSupportedRole(UserEntity user, SupportedRole roleTitle) {
        String objectId = user.getObjectId();
        // A user that was never saved has no object id, so the answer is false with no query.
        if (objectId == null) { return Task.forResult(false);}

         return obtainRoleBySupportedRole(roleTitle)
                .onSuccessTask(task -> {
                    ParseRole role = task.getResult();
                    // A role missing on the server gives a null result, and the last step turns
                    // that null into false.
                    if (role == null) { return Task.forResult(null);}
                    // Limits the role's users relation query to this one user; any non-null result
                    // is read as membership.
                    return obtainByQuery(role.getUsers().getQuery().whereEqualTo("objectId", objectId));
                }).onSuccessTask(task -> Task.forResult(task.getResult() != null));
    }

    private Task<ParseRole> obtainRoleBySupportedRole(SupportedRole role) {
        return obtainByQuery(queryRoleFindByName(role.value()));
    }

    private ParseQuery<ParseRole> queryRoleFindByName(String roleName) {
        return ParseQuery.getQuery(ParseRole.class)
                .whereEqualTo("name", roleName);
    }
}
