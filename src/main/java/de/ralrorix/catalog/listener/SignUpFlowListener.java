package de.ralrorix.catalog.listener;

/**
 * Steps of the sign-up flow, reported by its fragments and by the SignUpLoader.
 */
public interface SignUpFlowListener {
    void onPersonSelected();

    void onAddressSelected();

    void onCategorySelected();

    void onReviewSelected();

    void signUpSuccess(String signUpCode);

    void signUpFailed();

    void onDeleteSignUpData();
}
