package com.selnenia.vivabahrain.data;

import com.selnenia.vivabahrain.data.providers.ParseProvider;

/**
 * DataResult class, used to return after a data operation
 * is performed, like an API call, a database operation...
 * <p>
 * The data returned will have a Result Code to judge the
 * state of the result, and if there's an error, appropriate
 * fallback actions can be performed.
 *
 */
public class DataResult<T> {

    /**
     * Only SUCCESS counts as success; every other constant, BUSINESS_USER and ADMIN_USER included,
     * makes failed() return true.
     */
    public enum DATACODE {
        SUCCESS,           // Successful operation
        SERVERERROR,       // Error from server
        PARSEERROR,        // Error parsing data
        AUTHERROR,         // Error in Authentication
        ERROR,             // Generic error
        SESSIONEXPIRED,    // Session Expired
        NODATANETWORK,     // No data or network connection
        MISSINGDATA,       // Missing a piece of data
        REGISTERUSERERROR, // Error during user registration
        EMAILUSED,         // User entered email already used
        PASSWORDNOMATCH,   // Password don't match
        INVALIDDATE,       // Date entered is invalid
        NEEDAUTHENTICATION,// Needs authentication
        REGISTRATIONREQUIRED, // User Needs to register first
        NEEDTOAGREETOTERMS,   // User needs to agree to terms
        INVITATIONNEEDED,     // An invitation is needed
        TRUSTERROR,           // Trust error
        NOSTCCONNECTION,      // Can't Connect to server
        EXCEPTION,            // Exception happened
        WEBERROR,             // Error in website
        DENIED,               // Permission denied
        APIERROR,             // Error from server API
        OLDCODE,              // Old Code version, not updated
        BUSINESS_USER,        // A Business User
        ADMIN_USER,           // An Admin User
        NOTFOUND,             // Requested item was not found

        CRM_ERROR,         // Problem in CRM server response
        UPDATE_ERROR,      // Problem in updating records
        AUTOPAY_ERROR,     // Problem with auto pay
        RECOVERABLE,       // A recoverable error
        ELLIGIBILITYERROR, // Account is not elligible for operation
        TRANSACTION_ERROR, // Transaction Error

        RESPONSE_DATA_OBJECT_INVALID, // the object of the response data is not the requested one

        // Multi call api codes, telling whether the call should be recalled or not
        TRY_AGAIN,
        MAXED_OUT,

        // Error triggered when app tries to create an open request
        OPEN_REQUEST_ERROR,

        // Error triggered when user tries to apply for esim and has already one
        ALREADY_HAS_ESIM,

        // KYC Error codes
        KYC_EXTRACTION_PENDING,   // Extraction still pending
        KYC_EXTRACTION_FAILED,    // Extraction failed
        WRONG_ID_TYPE,            // Wrong id type
        ID_INFO_MISMATCH,         // Extracted info doesn't match
        ID_EXPIRED                // Id expired
    }

    /**
     * These fields are package-private, so classes in this package can change them directly
     * without going through the setters.
     */
    DATACODE code;
    /**
     * This holds the raw server status apart from code. It stays 0 unless setServerCode is called.
     */
    int serverCode;
    String message;

    // Data of the result
    Object data;

    /**
     * Create a blank object with error code
     */
    public DataResult() {
        // A fresh result starts as ERROR, so a result returned without an explicit code reads as
        // failed.
        code = DATACODE.ERROR;
        serverCode = 0;
        message = null;
        data = null;
    }

    /**
     * Creates a Data Result object with error code.
     *
     * @param code error code to create object with.
     */
    public DataResult(DATACODE code) {
        this.code = DATACODE.ERROR;
        serverCode = 0;
        message = null;
        data = null;

        // This replaces the ERROR default set above. A null code is kept as is, and failed() then
        // returns true because null differs from SUCCESS.
        this.code = code;
    }

    /***
     * Create a Data Result object for exceptions
     *
     * @param e exception to create object with.
     */
    public DataResult(Exception e) {
        this.code = DATACODE.ERROR;
        this.serverCode = 0;
        this.message = null;
        this.data = null;

        // The exception itself becomes the data, so callers can inspect it. The code is always
        // EXCEPTION, whatever the exception type.
        this.code = DATACODE.EXCEPTION;
        this.data = e;

        // The message is filled only when Environment.STAGING is true. Otherwise getMessage()
        // returns null for exception results.
        if (Environment.STAGING) {
            this.message = e.toString();
            e.printStackTrace();
        }
    }

    /**
     * Creates a Data Result object with code and assign data
     *
     * @param code error code.
     * @param data data as any object.
     */
    public DataResult(DATACODE code, Object data) {
        // this() resets serverCode and message to their defaults before code and data are applied.
        this();
        this.code = code;
        this.data = data;
    }

    /**
     * Set the DataResult as succeeds and adds the data to the result object.
     *
     * @param data data as any object.
     *
     * @return current data result object.
     */
    public DataResult succeeds(Object data) {
        // This returns this, so a result can be marked successful and returned in one expression.
        // message and serverCode are left as they were.
        this.code = DATACODE.SUCCESS;
        setData(data);
        return this;
    }

    /**
     * Returns whether the operation succeeded or not, judged by the
     * code value set on it.
     *
     * @return true or false , depending on whether the operation succeeded
     * or not.
     */
    public boolean succeeded() {
        return (code == DATACODE.SUCCESS);
    }

    /**
     * Checks whether the operation failed or not.
     *
     * @return true if failed otherwise false.
     */
    public boolean failed() {
        return (code != DATACODE.SUCCESS);
    }

    /**
     * This is judged only by the type of data, not by code, so it can be true even when code is
     * SUCCESS.
     */
    public boolean failedWithApiError() {
        if (getData() != null && getData() instanceof ParseProvider.APIError) {
            return true;
        } else
            return false;
    }

    /**
     * A business-user login is reported through the code, so such a result also counts as
     * failed().
     */
    public boolean isBusinessUserLogin() {
        boolean valid = false;
        if (code == DATACODE.BUSINESS_USER) {
            valid = true;
        }
        return valid;
    }

    public boolean isAdminUserLogin() {
        boolean valid = false;
        if (code == DATACODE.ADMIN_USER) {
            valid = true;
        }
        return valid;
    }

    /**
     * This returns null whenever data is not an APIError. Callers either check
     * failedWithApiError() first or handle null.
     */
    public ParseProvider.APIError getApiError() {
        ParseProvider.APIError apiError = null;
        if (failedWithApiError()) {
            apiError = (ParseProvider.APIError) getData();
        }
        return apiError;
    }

    /**
     * This needs an exact class match, so an instance of a subclass of inputClass gives false.
     * Null data always gives false.
     */
    public <T> boolean hasValidData(Class<T> inputClass) {
        if (getData() != null &&
                getData().getClass().equals(inputClass)) {
            return true;
        } else
            return false;
    }

    /**
     * Typed by the caller's DataResult<T>; a raw DataResult gives the Object as stored.
     */
    @SuppressWarnings("unchecked")
    public T getData() {
        return (T) data;
    }


    public boolean isAuthError() {
        return (code == DATACODE.AUTHERROR);
    }

    public boolean isErrorMaxedOut() {
        return (code == DATACODE.MAXED_OUT);
    }

    public boolean isErrorTryAgain() {
        return (code == DATACODE.TRY_AGAIN);
    }

    /**
     * Short-circuiting guarantees getApiError() is non-null when errorCode is read. These
     * errorCode checks ignore code entirely.
     */
    public boolean isTokenExpiredForEkyc() {
        // Invalid Or expired token
        if (failedWithApiError() &&
                getApiError().errorCode == 2) {
            return true;
        } else
            return false;
    }

    public boolean isEsimAlreadyUsed() {
        // Esim Conversion
        if (failedWithApiError() &&
                getApiError().errorCode == -1001) {
            return true;
        } else
            return false;
    }

    public boolean isSelfActivationAlreadyUsed() {
        // Self Activation card used
        if (failedWithApiError() &&
                getApiError().errorCode == -1012) {
            return true;
        } else
            return false;
    }

    public boolean isCprMismatch() {
        // Cpr Mismatch during replacement
        if (failedWithApiError() &&
                getApiError().errorCode == -1005) {
            return true;
        } else
            return false;
    }

    public boolean isFaceIdVerificationFailed() {
        // Face id verification failed
        if (failedWithApiError() &&
                getApiError().errorCode == -1008) {
            return true;
        } else
            return false;
    }

    public boolean isMaxedOutEsims() {
        // Maximum number of esims reached
        if (failedWithApiError() &&
                getApiError().errorCode == -1006) {
            return true;
        } else
            return false;
    }

    public boolean isEarlyTerminationAlreadyUsed() {
        // Already applied for early termination
        if (failedWithApiError() &&
                getApiError().errorCode == -1004) {
            return true;
        } else
            return false;
    }

    public boolean isEoaHbbPlanReplaceNeeded() {
        // HBB plan replacement needed
        if (failedWithApiError() &&
                getApiError().errorCode == -1003) {
            return true;
        } else
            return false;
    }

    public boolean isEoaMbbPlanReplaceNeeded() {
        // MBB plan replacement needed
        if (failedWithApiError() &&
                getApiError().errorCode == -1007) {
            return true;
        } else
            return false;
    }

    /**
     * Unlike the errorCode checks, these tests look only at code, so they work even when data is
     * null.
     */
    public boolean isAlreadyHasEsim() {
        // user already have an esim error
        if (code == DATACODE.ALREADY_HAS_ESIM) {
            return true;
        } else
            return false;
    }

    /**
     * This is the same test as isElligibilityError().
     */
    public boolean isUserNotEligible() {
        // user not eligible error
        if (code == DATACODE.ELLIGIBILITYERROR) {
            return true;
        } else
            return false;
    }

    public boolean isOpenRequestError() {
        // Open request error
        if (code == DATACODE.OPEN_REQUEST_ERROR) {
            return true;
        } else
            return false;
    }

    public boolean isUnallowedHbbCashback() {
        // HBB cashback not allowed
        if (failedWithApiError() &&
                getApiError().errorCode == -1013) {
            return true;
        } else
            return false;
    }

    public boolean isTransactionError() {
        if (code == DATACODE.TRANSACTION_ERROR) {
            return true;
        } else
            return false;
    }

    public boolean isRecoverableError() {
        if (code == DATACODE.RECOVERABLE) {
            return true;
        } else
            return false;
    }

    public boolean isElligibilityError() {
        if (code == DATACODE.ELLIGIBILITYERROR) {
            return true;
        } else
            return false;
    }

    public boolean isTrustError() {
        if (code == DATACODE.TRUSTERROR) {
            return true;
        } else
            return false;
    }

    public boolean isKycExtractionPending() {
        if (code == DATACODE.KYC_EXTRACTION_PENDING) {
            return true;
        } else
            return false;
    }

    public boolean isKycExtractionFailed() {
        if (code == DATACODE.KYC_EXTRACTION_FAILED) {
            return true;
        } else
            return false;
    }

    public boolean isKycWrongIdType() {
        if (code == DATACODE.WRONG_ID_TYPE) {
            return true;
        } else
            return false;
    }

    public boolean isKycIdInfoMisMatch() {
        if (code == DATACODE.ID_INFO_MISMATCH) {
            return true;
        } else
            return false;
    }

    public boolean isKycIdExpired() {
        if (code == DATACODE.ID_EXPIRED) {
            return true;
        } else
            return false;
    }

    public boolean isApiError() {
        if (code == DATACODE.APIERROR) {
            return true;
        } else
            return false;
    }

    public boolean isCRMError() {
        if (code == DATACODE.CRM_ERROR) {
            return true;
        } else
            return false;
    }

    public boolean isUpdateError() {
        if (code == DATACODE.UPDATE_ERROR) {
            return true;
        } else
            return false;
    }

    public boolean isAutoPayError() {
        if (code == DATACODE.AUTOPAY_ERROR) {
            return true;
        } else
            return false;
    }

    public boolean isDenied() {
        if (code == DATACODE.DENIED) {
            return true;
        } else
            return false;
    }

    /**
     * This replaces data without touching code; succeeds() sets both.
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Retrieve the data result status code
     *
     * @return current data result code.
     */
    public DATACODE getCode() {
        return code;
    }

    /**
     * Assign the data result status code
     *
     * @param code code to assign to the current data result object.
     */
    public void setCode(DATACODE code) {
        this.code = code;
    }

    /**
     * Retrieve the data result message
     *
     * @return current data result message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the data result message
     *
     * @param message message to assign to the current data result object.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Retrieve the data result server code
     *
     * @return current data result server code.
     */
    public int getServerCode() {
        return serverCode;
    }

    /**
     * Sets the data result server code
     *
     * @param serverCode code to assign to the current data result object.
     */
    public void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }


}
