/*
 * Resolves the signed-in user's company. A missing user or a user without a company gives a
 * successful null result, and otherwise the company pointer is fetched if its data is not loaded
 * yet.
 */
package io.pridevo.sdk.services;

import com.parse.boltsinternal.Task;

import io.pridevo.sdk.domain.CompanyEntity;
import io.pridevo.sdk.domain.UserEntity;

public class CompanyService extends DaoAwareService {

    private static final String TAG = CompanyService.class.getSimpleName();
    private static CompanyService instance = null;

    public static CompanyService getInstance() {
        if (instance == null) {
            instance = new CompanyService();
        }
        return instance;
    }

    private CompanyService() {
        // empty
    }

    public Task<CompanyEntity> obtainCurrentCompany() {
        // If currentUser fails, for example because the user is unauthenticated or has no company,
        // this task fails too.
        return AuthService.getInstance().currentUser()
                .onSuccessTask(task -> {
                    UserEntity user = task.getResult();
                    if (user == null) {
                        return Task.forResult(null);
                    }
                    CompanyEntity company = user.getCompany();
                    if (company == null) {
                        return Task.forResult(null);
                    }
                    return company.fetchIfNeededInBackground();
                });
    }
}
