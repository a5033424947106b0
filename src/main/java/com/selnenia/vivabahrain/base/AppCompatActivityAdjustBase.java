/*
 * Tags Adjust attribution with the signed-in user. Each setter first removes every global callback
 * or partner parameter, then adds the user id, its hash from Environment.sha256, the ad
 * identifiers held in VivaAppClass and a fixed SDK version label. Removing first keeps an earlier
 * user's values from carrying over. The partner set also carries the user status.
 */
package com.selnenia.vivabahrain.base;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.selnenia.vivabahrain.VivaAppClass;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;

public abstract class AppCompatActivityAdjustBase extends AppCompatActivity {
    public void setAdjustGlobalCallbackParameters(String userId){
        Adjust.removeGlobalCallbackParameters();

        Adjust.addGlobalCallbackParameter("user_id",userId);
        Adjust.addGlobalCallbackParameter("user_number_hashed",Environment.sha256(userId));
        Adjust.addGlobalCallbackParameter("user_email_hashed","");
        Adjust.addGlobalCallbackParameter("adid", VivaAppClass.adid);
        Adjust.addGlobalCallbackParameter("sdkVersion", "5.9.0");
        Adjust.addGlobalCallbackParameter("googleAdId", VivaAppClass.googleid);
    }

    public void setAdjustGlobalPartnerParameters(String userId, String status){
        Adjust.removeGlobalPartnerParameters();

        Adjust.addGlobalPartnerParameter("user_id",userId);
        Adjust.addGlobalPartnerParameter("user_number_hashed",Environment.sha256(userId));
        Adjust.addGlobalPartnerParameter("user_email_hashed","");
        Adjust.addGlobalPartnerParameter("user_status",status);
        Adjust.addGlobalPartnerParameter("adid", VivaAppClass.adid);
        Adjust.addGlobalPartnerParameter("sdkVersion", "5.9.0");
        Adjust.addGlobalPartnerParameter("googleAdId", VivaAppClass.googleid);

        // The locally stored UUID is handed to Adjust only when VivaAppClass.deviceUUID is null
        // and a local UUID exists.
        if(VivaAppClass.deviceUUID == null && DataAccess.getInstance().getLocalDeviceUUID() != null)
            Adjust.setExternalDeviceIdInDelay(DataAccess.getInstance().getLocalDeviceUUID());
    }
}
