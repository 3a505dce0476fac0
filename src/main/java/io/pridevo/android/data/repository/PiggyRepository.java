/*
 * Wraps a remote loyalty REST API for an Android client. It obtains a client-credentials OAuth
 * token, finds or creates a contact by email, and emails that contact a login code and checks it.
 * It also finds or creates a contact identifier tied to the device value and renders it as a QR
 * bitmap. All session state (token and its type, verified flag, contact email, uuid and
 * identifier) lives in SharedPreferences, so every instance sharing those preferences sees the
 * same session, across restarts too. Each public operation has a synchronous form and an Async
 * form that runs it on the executor and posts the Result through a Handler. getContactInfo and
 * getQrImage only succeed after signIn and then a successful verifyLoginCode.
 */
package io.pridevo.android.data.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import io.pridevo.android.R;
import io.pridevo.android.Utils;
import io.pridevo.android.data.PiggyException;
import io.pridevo.android.data.Result;
import io.pridevo.android.data.dto.ContactDto;
import io.pridevo.android.data.dto.ContactIdentifierRequest;
import io.pridevo.android.data.dto.ErrorResponse;
import io.pridevo.android.data.dto.LoyaltyCardDto;
import io.pridevo.android.data.dto.SendContactVerificationEmailRequest;
import io.pridevo.android.data.dto.SendContactVerificationEmailResponse;
import io.pridevo.android.data.dto.TokenRequest;
import io.pridevo.android.data.dto.TokenResponse;
import io.pridevo.android.data.dto.VerifyLoginCodeRequest;
import io.pridevo.android.data.dto.VerifyLoginCodeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class PiggyRepository {

    private static final String TAG = PiggyRepository.class.getSimpleName();

    /**
     * Both endpoints share one host, taken from a JVM system property when it is set and otherwise
     * from the built-in default. The property is read once, when the class initializes, so
     * changing it later has no effect on these constants.
     */
    private static final String OAUTH_TOKEN_URL = System.getProperty("piggy.server", "https://api.piggy.nl") + "/oauth/token";
    private static final String API_BASE_URL = System.getProperty("piggy.server", "https://api.piggy.nl") + "/api/v3/oauth";

    /**
     * OAuth client credentials; they are sent only in the body of the token request built by
     * authorize.
     */
    private final String mClientId;
    private final String mClientSecret;
    /**
     * Device-bound value used as the contact identifier. findContactIdentifier looks it up and
     * createContactIdentifier registers it, so the QR payload belongs to this value.
     */
    private final String mUdid;

    private final Context mContext;
    /**
     * Holds all session state under fixed keys. The getters below default to an empty string or
     * false, and callers treat empty as "not stored".
     */
    private final SharedPreferences mSharedPrefs;
    /**
     * Runs the blocking network work for the Async methods; the synchronous public methods do
     * their network I/O on the caller's own thread.
     */
    private final Executor mExecutor;

    public PiggyRepository(
            String clientId,
            String clientSecret,
            String udid,
            Context context,
            SharedPreferences sharedPrefs,
            Executor executor) {

        mClientId = clientId;
        mClientSecret = clientSecret;
        mUdid = udid;
        mContext = context;
        mSharedPrefs = sharedPrefs;
        mExecutor = executor;
    }

    /**
     * Returns an empty string when no token has been stored; isAuthorized relies on that default.
     */
    private String getAccessToken() {
        return mSharedPrefs.getString("piggyAccessToken", "");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the getter sees the new value right away. The other setters below use the same pattern.
     */
    private void setAccessToken(String token) {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
        sharedPreferencesEditor.putString("piggyAccessToken", token);
        sharedPreferencesEditor.apply();
    }

    private String getAccessTokenType() {
        return mSharedPrefs.getString("piggyAccessTokenType", "");
    }

    private void setAccessTokenType(String type) {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
        sharedPreferencesEditor.putString("piggyAccessTokenType", type);
        sharedPreferencesEditor.apply();
    }

    /**
     * Sole input of isSignedIn. Only verifyLoginCode can set it true; sending a code, a
     * verification attempt that fails or throws, and signOut all set it false.
     */
    private Boolean isEmailVerified() {
        return mSharedPrefs.getBoolean("piggyIsEmailVerified", false);
    }

    private void setEmailVerified(Boolean isEmailVerified) {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
        sharedPreferencesEditor.putBoolean("piggyIsEmailVerified", isEmailVerified);
        sharedPreferencesEditor.apply();
    }

    private String getContactEmail() {
        return mSharedPrefs.getString("piggyContactEmail", "");
    }

    private void setContactEmail(String contactEmail) {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
        sharedPreferencesEditor.putString("piggyContactEmail", contactEmail);
        sharedPreferencesEditor.apply();
    }

    /**
     * The contact uuid and email are written by findOrCreateContact and read back by
     * createContactIdentifier to build its request.
     */
    private String getContactUuid() {
        return mSharedPrefs.getString("piggyContactUuid", "");
    }

    private void setContactUuid(String contactUuid) {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
        sharedPreferencesEditor.putString("piggyContactUuid", contactUuid);
        sharedPreferencesEditor.apply();
    }

    /**
     * Cached identifier value; when it is non-empty, getQrValue returns it without any network
     * call.
     */
    private String getContactIdentifier() {
        return mSharedPrefs.getString("piggyContactIdentifier", "");
    }

    private void setContactIdentifier(String contactIdentifier) {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
        sharedPreferencesEditor.putString("piggyContactIdentifier", contactIdentifier);
        sharedPreferencesEditor.apply();
    }

    /**
     * Only checks that some token is stored, not that it is still accepted. A rejected token is
     * caught later through a 401 error and the single retry in each caller.
     */
    private boolean isAuthorized() {
        String token = getAccessToken();
        return !token.isEmpty();
    }

    /**
     * Requests a client-credentials token and stores its type and value. On any failure both are
     * cleared, so isAuthorized turns false and the next call requests a token again.
     */
    private Result<TokenResponse> authorize() {
        try {

            TokenRequest request = new TokenRequest(
                    "client_credentials",
                    mClientId,
                    mClientSecret);

            TokenResponse response = makeAuthorizeRequest(request);
            setAccessTokenType(response.tokenType);
            setAccessToken(response.accessToken);

            return new Result.Success<TokenResponse>(response);
        } catch (Exception e) {
            setAccessTokenType("");
            setAccessToken("");
            return new Result.Error<TokenResponse>(e);
        }
    }

    private TokenResponse makeAuthorizeRequest(TokenRequest request)
            throws IOException, JSONException, PiggyException {

        URL requestUrl = new URL(OAUTH_TOKEN_URL);
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        connection.setDoInput(true);

        // getResponseCode sends the request and waits for the reply, so the JSON body has to be
        // written before it is called.
        String requestBodyString = request.toJson();
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(requestBodyString.getBytes(StandardCharsets.UTF_8));

        int responseCode = connection.getResponseCode();
        // getErrorStream is non-null only when the server answered with an error status. This
        // picks the error body on failures and the normal body otherwise; the other request
        // methods repeat the same pattern.
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        // Any status outside 200..299 is logged with its body and thrown as a PiggyException
        // carrying the parsed ErrorResponse. Callers inspect that ErrorResponse to decide whether
        // to reauthorize.
        if (responseCode < 200 || responseCode >= 300) {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            Log.e(TAG, "Piggy error response ["
                    + responseCode + "] "
                    + requestUrl + ": "
                    + responseBodyString);

            ErrorResponse errorResponse = ErrorResponse.fromJson(responseBodyString);
            throw new PiggyException(errorResponse);
        }

        String responseBodyString = Utils.inputStreamToString(inputStream);
        TokenResponse response = TokenResponse.fromJson(responseBodyString);

        return response;
    }

    /**
     * GETs the contact for this email, with the email passed as a query parameter, and parses the
     * JSON reply into a ContactDto.
     */
    private ContactDto makeFindOrCreateContactRequest(String contactEmail)
            throws IOException, JSONException, PiggyException {

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("email", contactEmail);
        // Utils.query turns the map into the query string that follows the "?" below.
        String requestSuffix = Utils.query(requestParams);

        String requestUrlString = API_BASE_URL + "/clients/contacts/find-or-create?" + requestSuffix;
        URL requestUrl = new URL(requestUrlString);
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        // Token type and token are joined by a space. trim drops the stray space when the type is
        // empty: "Bearer" and "abc" give "Bearer abc", while "" and "abc" give "abc".
        connection.setRequestProperty("Authorization",
                (getAccessTokenType() + " " + getAccessToken()).trim());
        connection.setDoInput(true);

        connection.connect();

        int responseCode = connection.getResponseCode();
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        if (responseCode < 200 || responseCode >= 300) {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            Log.e(TAG, "Piggy error response ["
                    + responseCode + "] "
                    + requestUrl + ": "
                    + responseBodyString);

            ErrorResponse errorResponse = ErrorResponse.fromJson(responseBodyString);
            throw new PiggyException(errorResponse);
        }

        String responseBodyString = Utils.inputStreamToString(inputStream);
        ContactDto response = ContactDto.fromJson(responseBodyString);

        return response;
    }

    /**
     * Authorizes lazily, calls the endpoint, and caches the email and uuid exactly as the server
     * returned them. A PiggyException with a 401 status gets one fresh token and one retry. Every
     * other failure, including a failed retry, is returned as Result.Error rather than thrown.
     */
    private Result<ContactDto> findOrCreateContact(String contactEmail) {

        if (!isAuthorized()) {
            try {
                // Any exception while obtaining the token ends the call with an Error result
                // before the contact request is made.
                authorize().getData();
            } catch (Exception e) {
                return new Result.Error<>(e);
            }
        }

        try {

            ContactDto contact = makeFindOrCreateContactRequest(contactEmail);
            setContactEmail(contact.email);
            setContactUuid(contact.uuid);

            return new Result.Success<>(contact);
        }
        catch (PiggyException pe) {

            // The status compared here is the one parsed from the error body, not the HTTP
            // response code itself.
            if (pe.errorResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                try {
                    authorize().getData();
                    ContactDto contact = makeFindOrCreateContactRequest(contactEmail);
                    setContactEmail(contact.email);
                    setContactUuid(contact.uuid);
                    return new Result.Success<>(contact);
                } catch (Exception ee) {
                    return new Result.Error<>(ee);
                }
            }

            return new Result.Error<>(pe);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Same POST and error handling as the token request, plus the stored Authorization header,
     * against the endpoint that emails a login code to the contact.
     */
    private SendContactVerificationEmailResponse makeSendContactVerificationEmailRequest(
            SendContactVerificationEmailRequest request)
            throws IOException, JSONException, PiggyException {

        URL requestUrl = new URL(API_BASE_URL + "/clients/contact-verification/send");
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization",
                (getAccessTokenType() + " " + getAccessToken()).trim());
        connection.setDoOutput(true);
        connection.setDoInput(true);

        String requestBodyString = request.toJson();
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(requestBodyString.getBytes(StandardCharsets.UTF_8));

        int responseCode = connection.getResponseCode();
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        if (responseCode < 200 || responseCode >= 300) {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            Log.e(TAG, "Piggy error response ["
                    + responseCode + "] "
                    + requestUrl + ": "
                    + responseBodyString);

            ErrorResponse errorResponse = ErrorResponse.fromJson(responseBodyString);
            throw new PiggyException(errorResponse);
        }

        String responseBodyString = Utils.inputStreamToString(inputStream);
        SendContactVerificationEmailResponse response
                = SendContactVerificationEmailResponse.fromJson(responseBodyString);

        return response;
    }

    /**
     * Asks the server to email a login code to the address and returns the server's message text
     * as the result. It uses the same lazy authorization and single 401 retry as
     * findOrCreateContact.
     */
    private Result<String> sendContactVerificationEmail(String contactEmail) {

        if (!isAuthorized()) {
            try {
                authorize().getData();
            } catch (Exception e) {
                return new Result.Error<>(e);
            }
        }

        SendContactVerificationEmailRequest request
                = new SendContactVerificationEmailRequest(contactEmail);

        try {

            // The verified flag is cleared before sending. The user therefore counts as signed out
            // until verifyLoginCode succeeds, even if this request fails.
            setEmailVerified(false);
            SendContactVerificationEmailResponse response
                    = makeSendContactVerificationEmailRequest(request);

            return new Result.Success<>(response.message);
        }
        catch (PiggyException pe) {

            if (pe.errorResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                try {
                    authorize().getData();
                    setEmailVerified(false);
                    SendContactVerificationEmailResponse response
                            = makeSendContactVerificationEmailRequest(request);

                    return new Result.Success<>(response.message);
                } catch (Exception ee) {
                    return new Result.Error<>(ee);
                }
            }

            return new Result.Error<>(pe);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Posts the email and code; verifyLoginCode reads the uuid of the parsed response to decide
     * whether verification succeeded.
     */
    private VerifyLoginCodeResponse makeVerifyLoginCodeRequest(VerifyLoginCodeRequest request)
            throws IOException, JSONException, PiggyException {

        URL requestUrl = new URL(API_BASE_URL + "/clients/contact-verification/verify");
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization",
                (getAccessTokenType() + " " + getAccessToken()).trim());
        connection.setDoOutput(true);
        connection.setDoInput(true);

        String requestBodyString = request.toJson();
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(requestBodyString.getBytes(StandardCharsets.UTF_8));

        int responseCode = connection.getResponseCode();
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        if (responseCode < 200 || responseCode >= 300) {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            Log.e(TAG, "Piggy error response ["
                    + responseCode + "] "
                    + requestUrl + ": "
                    + responseBodyString);

            ErrorResponse errorResponse = ErrorResponse.fromJson(responseBodyString);
            throw new PiggyException(errorResponse);
        }

        String responseBodyString = Utils.inputStreamToString(inputStream);
        VerifyLoginCodeResponse response
                = VerifyLoginCodeResponse.fromJson(responseBodyString);

        return response;
    }

    /**
     * Looks up the identifier registered for the given value. Unlike the other request methods,
     * one specific server error becomes a normal return instead of an exception.
     */
    private LoyaltyCardDto makeFindContactIdentifierRequest(String contactIdentifierValue)
            throws IOException, JSONException, PiggyException {


        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("contact_identifier_value", contactIdentifierValue);
        String requestSuffix = Utils.query(requestParams);

        String requestUrlString
                = API_BASE_URL + "/clients/contact-identifiers/find?" + requestSuffix;
        URL requestUrl = new URL(requestUrlString);
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization",
                (getAccessTokenType() + " " + getAccessToken()).trim());
        connection.setDoInput(true);

        connection.connect();

        int responseCode = connection.getResponseCode();
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        if (responseCode >= 200 && responseCode < 300) {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            LoyaltyCardDto response = LoyaltyCardDto.fromJson(responseBodyString);
            return response;
        }
        else {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            Log.e(TAG, "Piggy error response ["
                    + responseCode + "] "
                    + requestUrl + ": "
                    + responseBodyString);

            ErrorResponse errorResponse = ErrorResponse.fromJson(responseBodyString);

            // A 400 whose error code is 60003 returns a LoyaltyCardDto built from two empty
            // strings and false instead of throwing. If that object's value is empty, getQrValue
            // goes on to create an identifier.
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST && errorResponse.code == 60003) {
                return new LoyaltyCardDto("", "", false);
            }

            throw new PiggyException(errorResponse);
        }
    }

    /**
     * Registers a new identifier from a request holding the stored contact uuid and email and the
     * device value, and returns the server's LoyaltyCardDto.
     */
    private LoyaltyCardDto makeCreateContactIdentifierRequest(ContactIdentifierRequest request)
            throws IOException, JSONException, PiggyException {

        URL requestUrl = new URL(API_BASE_URL + "/clients/contact-identifiers");
        HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization",
                (getAccessTokenType() + " " + getAccessToken()).trim());
        connection.setDoOutput(true);
        connection.setDoInput(true);

        String requestBodyString = request.toJson();
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(requestBodyString.getBytes(StandardCharsets.UTF_8));

        int responseCode = connection.getResponseCode();
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }

        if (responseCode < 200 || responseCode >= 300) {
            String responseBodyString = Utils.inputStreamToString(inputStream);
            Log.e(TAG, "Piggy error response ["
                    + responseCode + "] "
                    + requestUrl + ": "
                    + responseBodyString);

            ErrorResponse errorResponse = ErrorResponse.fromJson(responseBodyString);
            throw new PiggyException(errorResponse);
        }

        String responseBodyString = Utils.inputStreamToString(inputStream);
        LoyaltyCardDto response = LoyaltyCardDto.fromJson(responseBodyString);

        return response;
    }

    /**
     * Looks up the identifier for mUdid and caches its value, which may be empty when none exists.
     * It uses the same lazy authorization and single 401 retry as findOrCreateContact.
     */
    private Result<String> findContactIdentifier() {

        if (!isAuthorized()) {
            try {
                authorize().getData();
            } catch (Exception e) {
                return new Result.Error<>(e);
            }
        }

        try {

            LoyaltyCardDto contactIdentifier = makeFindContactIdentifierRequest(mUdid);
            setContactIdentifier(contactIdentifier.value);

            return new Result.Success<>(contactIdentifier.value);
        }
        catch (PiggyException pe) {

            if (pe.errorResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                try {
                    authorize().getData();
                    LoyaltyCardDto contactIdentifier = makeFindContactIdentifierRequest(mUdid);
                    setContactIdentifier(contactIdentifier.value);
                    return new Result.Success<>(contactIdentifier.value);
                } catch (Exception ee) {
                    return new Result.Error<>(ee);
                }
            }

            return new Result.Error<>(pe);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Creates the identifier when the lookup found none, with the same authorization and retry
     * handling, and caches the new value.
     */
    private Result<String> createContactIdentifier() {

        if (!isAuthorized()) {
            try {
                authorize().getData();
            } catch (Exception e) {
                return new Result.Error<>(e);
            }
        }

        // Uuid and email are read from preferences at call time, so they reflect whatever the last
        // findOrCreateContact stored.
        ContactIdentifierRequest request = new ContactIdentifierRequest(
                getContactUuid(),
                getContactEmail(),
                mUdid);

        try {

            LoyaltyCardDto contactIdentifierDto = makeCreateContactIdentifierRequest(request);
            setContactIdentifier(contactIdentifierDto.value);

            return new Result.Success<>(contactIdentifierDto.value);
        }
        catch (PiggyException pe) {

            if (pe.errorResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                try {
                    authorize().getData();
                    LoyaltyCardDto contactIdentifierDto = makeCreateContactIdentifierRequest(request);
                    setContactIdentifier(contactIdentifierDto.value);
                    return new Result.Success<>(contactIdentifierDto.value);
                } catch (Exception ee) {
                    return new Result.Error<>(ee);
                }
            }

            return new Result.Error<>(pe);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Resolves the QR payload in order: cached identifier, then server lookup, then creation. Both
     * remote steps cache the value, so later calls are served from preferences until signOut
     * clears it.
     */
    private Result<String> getQrValue() {

        // Signed in means the email was verified. Without that, an Error carrying the localized
        // sign-in message is returned and no request is made.
        if (!isSignedIn()) {
            return new Result.Error<>(new RuntimeException(mContext.getString(R.string.sign_in_first_message)));
        }

        String localIdentifier = getContactIdentifier();
        if (!localIdentifier.isEmpty()) {
            return new Result.Success<>(localIdentifier);
        }

        try {
            // Any exception raised while taking the data from the find or create result is caught
            // below and returned as an Error.
            String remoteIdentifier = findContactIdentifier().getData();
            // An empty value means the lookup found nothing, including the 60003 case above, so a
            // new identifier is created.
            if (remoteIdentifier.isEmpty()) {
                remoteIdentifier = createContactIdentifier().getData();
            }

            return new Result.Success<>(remoteIdentifier);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Reflects only the stored verified flag; a missing or rejected token does not make this
     * false.
     */
    public boolean isSignedIn() {
        return isEmailVerified();
    }

    /**
     * First step of sign-in: ensures the contact exists, then emails a login code to the address
     * returned by the server. The caller later passes that code to verifyLoginCode.
     */
    public Result<String> signIn(String contactEmail) {

        ContactDto contact;
        try {
            contact = findOrCreateContact(contactEmail).getData();
            return sendContactVerificationEmail(contact.email);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Runs signIn on the executor and delivers its Result on the handler's thread through
     * RepositoryResultNotifier.
     */
    public void signInAsync(String contactEmail,
                            final Handler callbackHandler,
                            final RepositoryCallback<String> callback) {

        mExecutor.execute(() -> {
            Result<String> result = signIn(contactEmail);
            new RepositoryResultNotifier<String>(callbackHandler)
                    .notifyResult(result, callback);
        });
    }

    /**
     * Clears the verified flag and cached contact data only; the OAuth token stays stored and is
     * reused by the next sign-in.
     */
    public void signOut() {
        setEmailVerified(false);
        setContactUuid("");
        setContactEmail("");
        setContactIdentifier("");
    }

    /**
     * Checks the code the user received. The result is true only when the server reply carries a
     * non-empty uuid, and that outcome becomes the stored verified flag.
     */
    public Result<Boolean> verifyLoginCode(String contactEmail, String loginCode) {

        if (!isAuthorized()) {
            try {
                authorize().getData();
            } catch (Exception e) {
                return new Result.Error<>(e);
            }
        }

        VerifyLoginCodeRequest request = new VerifyLoginCodeRequest(
                contactEmail, loginCode);

        try {

            // Cleared first so that an exception during the request leaves the user signed out.
            setEmailVerified(false);
            boolean isVerified = !makeVerifyLoginCodeRequest(request).uuid.isEmpty();
            setEmailVerified(isVerified);

            return new Result.Success<>(isVerified);
        }
        catch (PiggyException pe) {

            if (pe.errorResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                try {
                    authorize().getData();
                    setEmailVerified(false);
                    boolean isVerified = !makeVerifyLoginCodeRequest(request).uuid.isEmpty();
                    setEmailVerified(isVerified);

                    return new Result.Success<>(isVerified);
                } catch (Exception ee) {
                    return new Result.Error<>(ee);
                }
            }

            return new Result.Error<>(pe);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Same executor-and-handler pattern as signInAsync, wrapping verifyLoginCode.
     */
    public void verifyLoginCodeAsync(String contactEmail,
                                     String loginCode,
                                     final Handler callbackHandler,
                                     final RepositoryCallback<Boolean> callback) {

        mExecutor.execute(() -> {
            Result<Boolean> result = verifyLoginCode(contactEmail, loginCode);
            new RepositoryResultNotifier<Boolean>(callbackHandler)
                    .notifyResult(result, callback);
        });
    }

    /**
     * Requires a verified sign-in. It refreshes the contact through find-or-create with the stored
     * email, which also rewrites the stored email and uuid.
     */
    public Result<ContactDto> getContactInfo() {

        if (!isSignedIn()) {
            return new Result.Error<>(new RuntimeException(mContext.getString(R.string.sign_in_first_message)));
        }

        return findOrCreateContact(getContactEmail());
    }

    /**
     * Runs getContactInfo on the executor and posts the result to the handler's thread.
     */
    public void getContactInfoAsync(final Handler callbackHandler,
                                    final RepositoryCallback<ContactDto> callback) {

        mExecutor.execute(() -> {
            Result<ContactDto> result = getContactInfo();
            new RepositoryResultNotifier<ContactDto>(callbackHandler)
                    .notifyResult(result, callback);
        });
    }

    /**
     * Resolves the QR payload and renders it with Utils.generateQrImage at the requested size. Any
     * failure on the way, including not being signed in, becomes an Error.
     */
    public Result<Bitmap> getQrImage(int size) {

        try {
            String qrValue = getQrValue().getData();
            Bitmap image = Utils.generateQrImage(qrValue, size);
            return new Result.Success<>(image);
        } catch (Exception e) {
            return new Result.Error<>(e);
        }
    }

    /**
     * Runs getQrImage on the executor, so network access and bitmap generation stay off the
     * handler's thread.
     */
    public void getQrImageAsync(int size,
                                final Handler callbackHandler,
                                final RepositoryCallback<Bitmap> callback) {

        mExecutor.execute(() -> {
            Result<Bitmap> result = getQrImage(size);
            new RepositoryResultNotifier<Bitmap>(callbackHandler)
                    .notifyResult(result, callback);
        });
    }
}
