package com.selnenia.vivabahrain.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.selnenia.vivabahrain.data.providers.ImageCacheProvider;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.lib.Result;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Each request method calls the web provider and returns the translated code on a transport
 * failure; otherwise it parses the response.
 */
public class DataAccess
{
    /**
     * Filled by getPhoneContacts; null or empty means the contacts have not been loaded yet.
     */
    private       ArrayList<Contact>        phoneContacts  =   null;

    private final       WebProvider         webProvider    =   new WebProvider();
    private final       ParseProvider       parseProvider  =   new ParseProvider();

    private       String[]                  queryColumnArr =   null;


    public static class TrustSignature
    {
        public String deviceUUID =null;
        public long timestamp;
        public String signature = null;

        public TrustSignature()
        {
            timestamp = (new Date().getTime()) / 1000;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        /**
         * Pins the timestamp to one already used by a DeviceSignature, because the request carries
         * only a single timestamp field.
         */
        public TrustSignature(long timestamp_)
        {
            timestamp = timestamp_;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public TrustSignature computeSignature()
        {
            String key = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY);
            if (deviceUUID != null && key != null)
            {
                // The MAC input is the UUID followed directly by the decimal seconds, e.g. "abc"
                // and 42 give "abc42". If the UUID or the TRUSTEDKEY preference is null, the
                // signature stays null and callers still pass it on.
                signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, key);
            }

            return  this;
        }
    }

    /**
     * onContactsBatchReady may fire several times before onCompleted. When onError fires, neither
     * of the other two does.
     */
    public static interface IContactsRetriever
    {
        public void onContactsBatchReady(ArrayList<Contact> contacts);

        public void onError(int errorCode);

        public void onCompleted();
    }

    public static class DeviceSignature
    {
        public String deviceUUID =null;
        public long timestamp;
        public String signature = null;

        public DeviceSignature()
        {
            // Whole seconds since the epoch; the milliseconds are dropped.
            timestamp = (new Date().getTime()) / 1000;
            deviceUUID = DataAccess.getInstance().getDeviceUUID();
        }

        public DeviceSignature computeSignature()
        {
            String key = (String)DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
            if (deviceUUID != null && key != null)
            {
                // Same scheme as TrustSignature but keyed by the TOKEN preference. A null UUID or
                // token leaves signature null.
                signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, key);
            }

            return  this;
        }
    }

    public DataResult getEsimProfileDetailsBySimNumber(String serialNumber_, String msisdn_, boolean retryIfAuthError)
    {
        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestEsimProfileDetails(serialNumber_, msisdn_, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        // Transport failures return at once with the translated code; only a parsed auth error
        // takes the re-login path.
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseEsimProfileDetails(webResult.getResponse());
        if(result.isAuthError())
        {
            if (retryIfAuthError)
            {
                // On an auth error the session is refreshed once and the call repeats with retry
                // off, so recursion is at most one level deep. The repeat builds a fresh signature
                // and reads the TOKEN preference again.
                result = autoLoginNative(false);
                if (result.succeeded())
                    return getEsimProfileDetailsBySimNumber(serialNumber_, msisdn_, false);
            }
            // Reached when retry is off or the re-login failed. In the latter case result holds
            // the login's failure rather than the original auth error, and that is what the
            // authenticator receives.
            triggerAuthenticator(result);
        }
        return result;
    }


    public DataResult getEsimProfileDetailsByMsisdn(String msisdn_, boolean retryIfAuthError)
    {
        DataResult result;
        DeviceSignature signature;
        Result webResult;

        signature = (new DeviceSignature()).computeSignature();

        webResult = webProvider.requestEsimProfileDetailsByMsisdn(msisdn_, getCurrentProfile().getUsername(),signature.deviceUUID, signature.timestamp, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseEsimProfileDetails(webResult.getResponse());
        if(result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if(result.succeeded())
                    return getEsimProfileDetailsByMsisdn(msisdn_, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }



    public DataResult getTrustedDevicesNative(boolean retryIfAuthError)
    {
        // Methods guarded this way also send a TrustSignature with the request.
        if (!isSessionTrusted())
        {
            // Holds the calling thread for 500 ms before reporting TRUSTERROR, so a call from the
            // main thread stalls it.
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        // The trust signature reuses the device signature's timestamp. Both HMACs then cover the
        // same deviceUUID+timestamp string, and the one timestamp sent with the request checks
        // against either signature.
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();


        Result webResult = webProvider.requestTrustedDevicesNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseTrustedDevicesNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return getTrustedDevicesNative(false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult generateQRCodeNative(boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }
        DataResult result = null;
        Result webResult = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        webResult = webProvider.requestGenerateQRCodeNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseGenerateQRCodeResultNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return generateQRCodeNative(false);
            }
            triggerAuthenticator(result);
        }

        return result;
    }

    public DataResult removeTrustedDeviceNative(final long id, boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.requestRemoveTrustedDeviceNative(id, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseRemoveTrustedDeviceResultNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return removeTrustedDeviceNative(id, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }
    public DataResult removeTrustedDeviceMsisdnNative(final long id, String msisdn, boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.requestRemoveTrustedDeviceMsisdnNative(id, msisdn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseRemoveTrustedDeviceMsisdnResultNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return removeTrustedDeviceMsisdnNative(id, msisdn, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getUnTrustedActivityNative(boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.requestUnTrustedActivityNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseUnTrustedActivityNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return getUnTrustedActivityNative(false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult stcValidateAlternateEmailNative(final String code, boolean retryIfAuthError)
    {
        if (!isSessionTrusted())
        {
            sleepFor(500);
            return new DataResult(DataResult.DATACODE.TRUSTERROR);
        }

        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        Result webResult = webProvider.stcRequestValidateAlternateEmailNative(code, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, trustSignature.signature, signature.signature);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.stcParseValidateAlternateEmailNative(webResult.getResponse());
        if (result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return stcValidateAlternateEmailNative(code, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult stcResetPassword(String oldPassword, String nPassword, boolean retryIfAuthError)
    {
        DataResult result = null;
        DeviceSignature signature = (new DeviceSignature()).computeSignature();
        // Unlike the other trust-signed calls, this one has no isSessionTrusted() check. The trust
        // signature is computed anyway and is null when the TRUSTEDKEY preference is missing.
        TrustSignature trustSignature = (new TrustSignature(signature.timestamp)).computeSignature();

        // The argument order differs from the other requests: deviceUUID and timestamp come before
        // the username.
        Result webResult = webProvider.stcRequestSetPassword(oldPassword, nPassword, signature.deviceUUID, signature.timestamp, getCurrentProfile().getUsername(), trustSignature.signature, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.stcParseSetPasswordResult(webResult.getResponse());
        if(result.isAuthError())
        {
            if(retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return stcResetPassword(oldPassword, nPassword, false);
            }
            triggerAuthenticator(result);
        }

        return result;
    }

    public DataResult sendInvitesNative(String inviteesJSONArray_, boolean retryIfAuthError)
    {

        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestSendInvitesNative(inviteesJSONArray_,getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        // Same parser as getMyInvitesNative, with the flag false here and true there.
        result = parseProvider.parseMyInvites(webResult.getResponse(), false);
        if(result.isAuthError())
        {
            if (retryIfAuthError)
            {
                result = autoLoginNative(false);
                if (result.succeeded())
                    return sendInvitesNative(inviteesJSONArray_, false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }

    public DataResult getMyInvitesNative(boolean retryIfAuthError)
    {

        DataResult result = null;

        DeviceSignature signature = (new DeviceSignature()).computeSignature();

        Result webResult = webProvider.requestMyInvitesNative(getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        result = parseProvider.parseMyInvites(webResult.getResponse(), true);
        if(result.isAuthError())
        {
            if(retryIfAuthError)
            {
                result = autoLoginNative(false);
                if(result.succeeded())
                    return getMyInvitesNative(false);
            }
            triggerAuthenticator(result);
        }
        return result;
    }


        public void getPhoneContacts(ContentResolver cr_ , ArrayList<String> accountTypes_, IContactsRetriever callback_)
        {

            // The cached list is used only when non-empty, and it is stored only when at least one
            // contact qualified. A device with no usable contacts therefore re-queries on every
            // call.
            if(phoneContacts==null || phoneContacts.size()==0)
            {
                ArrayList<Contact> contactsTmp = new ArrayList<Contact>();
                ArrayList<Contact> contactsBatch = new ArrayList<Contact>();
                HashMap<Long, Contact> duplicateHash = new HashMap<Long, Contact>();

                // A null id list means the raw-contacts query returned no cursor or threw, and is
                // reported as onError(-1). An empty list instead ends in onCompleted with no
                // batches.
                ArrayList<Integer> rawIds = getRawContactsIdList(cr_, accountTypes_);
                if (rawIds != null)
                {
                    Contact c = null;
                    int N = rawIds.size();

                    StringBuffer contactWhere = null;
                    for (int i = 0; i < N; i++)
                    {
                        // An exception for one raw contact skips only that contact; the loop goes
                        // on with the next id.
                        try
                        {
                            c = new Contact();
                            c.setRawID(rawIds.get(i).intValue());

                            Uri uri = ContactsContract.Data.CONTENT_URI;
                            contactWhere = new StringBuffer(ContactsContract.Data.RAW_CONTACT_ID).append("=").append(c.getRawID());
                            // A null queryColumnArr asks for every column of the matching Data
                            // rows.
                            Cursor cu = cr_.query(uri, queryColumnArr, contactWhere.toString(), null, null);

                            if (cu != null && cu.getCount() > 0)
                            {
                                // CONTACT_ID is the same on every row of one raw contact, so the
                                // first row sets the id. Each row then fills in one kind of
                                // detail.
                                cu.moveToFirst();
                                c.setId(cu.getLong(cu.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                                do {
                                    updateContact(cu, c);
                                } while (cu.moveToNext());
                            }
                            if (cu != null)
                                cu.close();

                            // Several raw contacts can belong to one aggregated contact; keeping
                            // the first per CONTACT_ID sends each person once. Contacts with no
                            // phone number, or failing isValid(), are dropped.
                            if (c.isValid() && c.hasPhoneNumber() && duplicateHash.containsKey((c.getId())) == false) {
                                contactsBatch.add(c);
                                contactsTmp.add(c);
                                duplicateHash.put(c.getId(), c);
                            }
                            // hand the contacts over in batches of a little over 70
                            if (contactsBatch.size() > 70 && callback_ != null)
                            {
                                // The flush fires once the batch reaches 71, so every batch but
                                // the last holds exactly 71 contacts. The batch is cloned before
                                // clear(), since clearing the list handed to the callback would
                                // empty it.
                                callback_.onContactsBatchReady((ArrayList<Contact>) contactsBatch.clone());
                                contactsBatch.clear();
                            }

                        }
                        catch (Exception e)
                        {

                        }
                    }

                    if (callback_ != null)
                    {
                        if(contactsBatch.size()>0)
                        callback_.onContactsBatchReady((ArrayList<Contact>) contactsBatch.clone());
                        callback_.onCompleted();
                    }
                    if(contactsTmp.size()>0 )
                    phoneContacts = (ArrayList<Contact>) contactsTmp.clone();
                }
                else if (callback_ != null)
                    callback_.onError(-1);

            }
            else
            {
                // On the cached path the same Contact objects go out again as one batch, with
                // selection cleared. clone() copies only the list, so earlier receivers see the
                // cleared flags too.
                for(Contact c : phoneContacts)
                    c.setSelected(false);

                if( callback_ != null)
                {
                    callback_.onContactsBatchReady((ArrayList<Contact>) phoneContacts.clone());
                    callback_.onCompleted();
                }
            }
        }

        private ArrayList<Integer> getRawContactsIdList(ContentResolver cr_, ArrayList<String> accountTypes_)
        {
            ArrayList<Integer> rawids = null;
            StringBuffer accountWhere = new StringBuffer();
            ArrayList<String> accountArgs = new ArrayList<String>();

            // Local accounts are matched by LIKE: account name "phone" or starting with "sim", or
            // account type ending in ".sim" or ".phone".
            accountWhere.append(ContactsContract.RawContacts.ACCOUNT_NAME).append(" like 'phone' or ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" like '%.sim' or ").append(ContactsContract.RawContacts.ACCOUNT_NAME).append(" like 'sim%' or ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append(" like '%.phone'");

            // extra account names are bound as arguments instead of being pasted into the SQL
            for (String accountTypeFilter : accountTypes_)
            {
                // Each accountTypes_ entry is compared with ACCOUNT_NAME, not ACCOUNT_TYPE, and
                // may hold LIKE wildcards. A null accountTypes_ throws before the query runs.
                accountWhere.append(" or ").append(ContactsContract.RawContacts.ACCOUNT_NAME).append(" like ?");
                accountArgs.add(String.valueOf(accountTypeFilter));
            }
            String DISPLAY_NAME=String.format("%1$s COLLATE NOCASE",ContactsContract.Contacts.DISPLAY_NAME);
            Cursor cur = null;
            try {
                // Sorted by display name ignoring case; the contacts are read and batched in this
                // order.
                cur = cr_.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID
                }, accountWhere.toString(), accountArgs.toArray(new String[0]), DISPLAY_NAME);
                if (cur != null) {
                    rawids = new ArrayList<Integer>();
                    // On an empty cursor moveToFirst() fails, the read throws and is swallowed,
                    // and the loop ends, giving an empty list rather than null.
                    cur.moveToFirst();
                    do {
                        try {
                            int id = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts._ID));
                            rawids.add(new Integer(id));
                        } catch (Exception e) {
                        }

                    } while (cur.moveToNext());
                }
            }
            catch (Exception ex)
            {

            }
            finally
            {
                if (cur != null && cur.isClosed() == false)
                {
                    try {cur.close();} catch (Exception ex) {}
                }
            }

            // Null only when the query returned no cursor or threw before the list was created. A
            // later failure returns the ids read so far.
            return rawids;
        }

        private void updateContact(Cursor cursor_, Contact contact_)
        {
            try
            {
                // A null MIME type throws and is swallowed like any other error here, leaving
                // whatever earlier rows set on the contact.
                String mime = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == 0)
                {
                    contact_.setName(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA1)));
                    contact_.setFirstname(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA2)));
                    contact_.setLastname(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA3)));
                }
                else if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0)
                {
                    contact_.setEmail(cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA1)));
                    // Only home and work set an email type; any other type leaves the earlier
                    // value.
                    int tp = cursor_.getInt(cursor_.getColumnIndex(ContactsContract.Data.DATA2));
                    if (tp == ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                        contact_.setEmailType(Contact.EMAILTYPE.HOME);
                    else if (tp == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        contact_.setEmailType(Contact.EMAILTYPE.WORK);
                }
                else if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0)
                {
                    // DATA4 is used first. Only when it is null is DATA1 read, with spaces removed
                    // but other separators kept, e.g. "12 34-56" becomes "1234-56".
                    String phoneNo = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA4));
                    if (phoneNo == null) {
                        phoneNo = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA1));
                        if (phoneNo != null)
                            phoneNo = phoneNo.replace(" ", "");

                    }
                    // Types other than home, work and mobile map to NA.
                    int tp = cursor_.getInt(cursor_.getColumnIndex(ContactsContract.Data.DATA2));
                    Contact.PHONETYPE type = Contact.PHONETYPE.NA;
                    if (tp == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        type = Contact.PHONETYPE.HOME;
                    else if (tp == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        type = Contact.PHONETYPE.WORK;
                    else if (tp == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        type = Contact.PHONETYPE.MOBILE;

                    contact_.addPhoneNumber(type, phoneNo);
                }
                else if (mime.compareToIgnoreCase(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) == 0) {

                    byte[] b = cursor_.getBlob(cursor_.getColumnIndex(ContactsContract.Data.DATA15));
                    if (b != null) {

                        String contactPicSuffix = cursor_.getString(cursor_.getColumnIndex(ContactsContract.Data.DATA14));

                        // With neither a name nor a suffix there is no key, so the bytes stay on
                        // the contact. Otherwise the image is cached under name+suffix, and a null
                        // part becomes the text "null", e.g. name "Sam" with no suffix gives
                        // "Samnull".
                        if (contact_.getName() == null && contactPicSuffix == null) {
                            contact_.setBlob(b);
                        }
                        else
                        {
                            getInstance().getImagePath(b, contact_.getName() + contactPicSuffix, ImageCacheProvider.CacheTime.TM);
                            contact_.setPicUrl(contact_.getName() + contactPicSuffix);
                        }
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }

        public DataResult getAccountSummaryEshopDevicesNative(boolean refresh, boolean retryIfAuthError)
        {

            DataResult result = null;
            Result webResult = null;


            DeviceSignature signature = (new DeviceSignature()).computeSignature();

            webResult = webProvider.requestAccountSummaryEshopDevicesNative(refresh, getCurrentProfile().getUsername(),signature.deviceUUID, signature.timestamp, signature.signature);
            if(webResult.failed())
                return new DataResult(translateWebCode(webResult.getCode()));

            result = parseProvider.parseAccountSummaryEshopDevicesNative(webResult.getResponse());
            if(result.isAuthError())
            {
                if(retryIfAuthError)
                {
                        result = autoLoginNative(false);
                        if(result.succeeded())
                            return getAccountSummaryEshopDevicesNative(refresh, false);
                }
                triggerAuthenticator(result);
            }

            return result;
        }

        public DataResult getEshopHomeNative(boolean isLoggedIn, boolean retryIfAuthError)
        {

            DataResult result = null;
            Result webResult = null;

            DeviceSignature signature = (new DeviceSignature()).computeSignature();

            webResult = webProvider.requestEshopHomeNative(isLoggedIn, getCurrentProfile().getUsername(), signature.deviceUUID, signature.timestamp, signature.signature);
            if(webResult.failed())
                return new DataResult(translateWebCode(webResult.getCode()));

            result = parseProvider.parseEshopHomeNative(webResult.getResponse());
            if(result.isAuthError())
            {
                if(retryIfAuthError)
                {
                    result = autoLoginNative(false);
                    if (result.succeeded())
                        return getEshopHomeNative(isLoggedIn, false);
                }
                triggerAuthenticator(result);
            }

            return result;
        }

    /**
     * This overload sends no device signature and no username, and does not re-login on an auth
     * error.
     */
    public  DataResult getEshopHomeNative(boolean isLoggedIn)
    {
        Result webResult = webProvider.requestEshopHomeNative(isLoggedIn);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.parseEshopHomeNative(webResult.getResponse());
    }

    public DataResult stcEShopVerifyToken(String authToken_)
    {
        Result webResult = webProvider.stcRequestEshopVerifyToken(authToken_);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseEShopVerifyToken(webResult.getResponse());
    }

        public DataResult stcPreRegistration()
        {
            Result webResult = webProvider.stcRequestPreRegistrationNative();
            if(webResult.failed())
                return new DataResult(translateWebCode(webResult.getCode()));

            return parseProvider.stcParsePreRegistrationResult(webResult.getResponse());
        }

    public DataResult stcRegisterValidateMSISDN(String validationCode, String msisdn)
    {
        // "register" mode sends no password. The "forgot" overloads send null or a new password
        // through the same request and parser.
        Result webResult = webProvider.stcRequestValidateMSISDN("register", null ,msisdn, validationCode);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseValidateMSISDN(webResult.getResponse());
    }
    public DataResult stcForgotPasswordValidateMSISDN(String validationCode, String msisdn)
    {
        Result webResult = webProvider.stcRequestValidateMSISDN("forgot", null ,msisdn, validationCode);
        if (webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseValidateMSISDN(webResult.getResponse());
    }
    public DataResult stcForgotPasswordValidateMSISDN(String validationCode, String password, String msisdn)
    {
        Result webResult = webProvider.stcRequestValidateMSISDN("forgot",password ,msisdn, validationCode);
        if(webResult.failed())
            return new DataResult(translateWebCode(webResult.getCode()));

        return parseProvider.stcParseValidateMSISDN(webResult.getResponse());
    }
}
