// Stand-in for the Facebook SDK's FacebookRequestError: why a stand-in Graph request failed.
package com.facebook;

public final class FacebookRequestError {

    /**
     * The SDK has more categories, such as PERMISSION and SERVER.
     */
    public enum Category {
        AUTHENTICATION_RETRY,
        AUTHENTICATION_REOPEN_SESSION,
        CLIENT
    }

    private final Category category;
    private final String errorMessage;

    FacebookRequestError(Category category, String errorMessage) {
        this.category = category;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{" + category + ": " + errorMessage + "}";
    }
}
