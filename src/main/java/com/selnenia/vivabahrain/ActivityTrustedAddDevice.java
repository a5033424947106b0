package com.selnenia.vivabahrain;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/*
    Class representing the Add Trusted Device screens
*/
public class ActivityTrustedAddDevice extends ActionBarActivityBase {

    //view holding the generated QRCode image
    private ImageView ivQRCode = null;

    //view holding the ghost QRCode image
    private ImageView ivQRCodeGhost = null;

    //view holding the ghost QRCode container
    private View clQRCodeGhost = null;

    //view holding the QRCode container
    private View clQRCode = null;

    //view holding the generate qrcode button
    private Button btnGenerate = null;

    //view holding qrcode code expiry timer
    private TextView txtTimeoutVal = null;

    //thread running the qr code expiry countdown
    private Thread timerThread = null;

   /**
     * OnDestroy event
     */
    @Override
    protected void onDestroy() {
        if (timerThread != null) {
            timerThread.interrupt();
        }
        super.onDestroy();
    }

   /**
     * OnCreate Event, Initializes the activity
     */
    @Override
    protected void onCreate() {
        //store reference to views
        Toolbar toolbar = findViewById(R.id.toolbar);

        //assigned toolbar as the actionbar
        setSupportActionBar(toolbar);

        //set toolbar title
        setToolbarTitle(R.string.trusted_deviceqr);

        //add back button to action toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after enabling home-as-up so this icon replaces the default up arrow.
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        //store reference of qr code expiry timer view
        txtTimeoutVal = findViewById(R.id.txtTimeoutVal);

        //store reference of qr code image view
        ivQRCode = findViewById(R.id.ivQRCode);

        //store reference of qr code ghost image view
        ivQRCodeGhost = findViewById(R.id.ivQRCodeGhost);

        //store reference of qr code ghost image container view
        clQRCodeGhost = findViewById(R.id.clQRCodeGhost);

        //store reference of qr code image container view
        clQRCode = findViewById(R.id.clQRCode);

        //store reference of qr generate button
        btnGenerate = findViewById(R.id.btnGenerateQRCode);

        //register for the generate button click event
        btnGenerate.setOnClickListener(clickListenerGenerateQRCode);

        //load a qr code on startup
        loadQRCode();
    }

    /**
     * Returns the resource id for inflating the activity view
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_trusted_adddevice;
    }

    /**
     * onCreateOptionsMenu event
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onOptionsItemSelected event
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

/**********************************************************************************************************************
 Virtual Methods Implementation
/*********************************************************************************************************************/

    /**
     * @return void
     * Does nothing on this screen
     */
    @Override
    public void goBack() {

    }

    /**
     * @return void
     * No page state to restore
     */
    @Override
    protected void onRestoreState(Bundle state) {
    }

    /**
     * @return void
     * No page state to store
     */
    @Override
    protected void onSaveState(Bundle state) {

    }
/*********************************************************************************************************************
 Helper Methods
 *********************************************************************************************************************
 */

    /**
     * @return void
     * calls the data layer to generate the qr code
     */
    private void loadQRCode() {
        // Logged on every load, including the automatic one from onCreate, not only when the
        // button is clicked.
        logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Generate QR code clicked", "Button_click", "Trusted Device QR");
        //display progress bar
        displayProgress();

        // The ghost placeholder stands in for the code while a new one is requested. It stays
        // until a bitmap has been set.
        clQRCode.setVisibility(View.GONE);
        clQRCodeGhost.setVisibility(View.VISIBLE);

        // The button is shown disabled and its listener removed, so no second request starts while
        // one is loading or a code is still counting down. startTimer restores the look and
        // reattaches the listener only when the countdown ends.
        btnGenerate.setBackgroundResource(R.drawable.buttonhollowdisabled);
        btnGenerate.setTextColor(ContextCompat.getColor(this, R.color.colortextdisabled));

        btnGenerate.setOnClickListener(null);
        // The data call runs off the UI thread. Every view change after it goes through handler.
        new Thread(() -> {

            //call qr code generator from data layer
            final DataResult dataResult = DataAccess.getInstance().generateQRCodeNative(true);

            handler.post(() -> {
                    hideProgress();
                    // Trust errors are checked first because they close the screen. API errors
                    // come next, then a generic snackbar that auth errors skip.
                    if (dataResult.failed()) {
                        //check trust error
                        if(dataResult.isTrustError()) {
                            //add extra to notify calling activity to go back to settings and refresh
                            Intent intent = new Intent();
                            // ActivityTrustedManageDevices reads this extra for request 2026 and
                            // answers its own caller with REFRESH.
                            intent.putExtra("GOBACKTOSETTINGSANDREFRESH", 1);
                            //close the activity with the result
                            finishWithIntent(intent);
                            return;
                        }

                        //check api error
                        if(dataResult.failedWithApiError()) {
                            displayApiError(dataResult.getApiError());
                            return;
                        }

                        //auth errors are not displayed here
                        if(!dataResult.isAuthError()) {
                            //display generic error
                            displayErrorSnackBar(dataResult, -1, null);
                        }
                        return;
                    }

                    //check data object cast
                    if(!dataResult.hasValidData(ParseProvider.QRCodeResult.class)) {
                        //display generic error
                        displayErrorSnackBar(R.string.err_generic);
                        return;
                    }

                    //get qr code result object
                    ParseProvider.QRCodeResult response = (ParseProvider.QRCodeResult) dataResult.getData();

                    //generate image for the QRCode code
                    try {
                        // Any exception from building the image, WriterException included, shows
                        // the generation error and leaves the ghost visible.
                        generateQRCode(response.code, response.ttl);
                    } catch (Exception e) { //otherwise display qr code generation error
                        displayErrorSnackBar(R.string.err_qrcodegeneration);
                    }
            });
        }).start();
    }

 /**
 * @param code: string holding the qr code
 * @param timeout: qr code expiry timeout in seconds
 * @return void
 * generates the view holding the qr code
 */
    private void generateQRCode(String code, int timeout) throws WriterException {

        // The ghost is the visible view at this point, so its laid-out width sets the size of the
        // square code.
        int qrcodeSize = ivQRCodeGhost.getWidth();

        // An IllegalArgumentException from encode is caught below, which leaves the ghost shown
        // and starts no timer. WriterException reaches the caller.
        try {
            MultiFormatWriter writer = new MultiFormatWriter();

            //data matrix format, not used for encoding
            com.google.zxing.BarcodeFormat format = com.google.zxing.BarcodeFormat.DATA_MATRIX;

            //create matrix holding the barcode
            BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, null);

            // Sizes come from the returned matrix, not from qrcodeSize, so the pixel array always
            // matches what encode produced.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Pixels are stored row by row: (x, y) is at index y * width + x. For example, (5, 2)
            // in a 300-wide matrix is index 605.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? getResources().getColor(R.color.colorblack) : getResources().getColor(R.color.colorwhite);
                }
            }

            // ARGB_4444 keeps 16 bits per pixel, which is enough for the two colours used.
            // setPixels converts from the 32-bit ARGB ints.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            // The stride equals the width because the rows are packed with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            //assign image to qrcode view
            ivQRCode.setImageBitmap(bitmap);

            // The real code replaces the ghost only after its bitmap is set.
            clQRCode.setVisibility(View.VISIBLE);
            clQRCodeGhost.setVisibility(View.GONE);

            //display timer
            startTimer(timeout);

        } catch (IllegalArgumentException e) {
            // Unsupported format
            displayErrorSnackBar(R.string.err_qrcodegeneration);
            btnGenerate.setOnClickListener(clickListenerGenerateQRCode);
            btnGenerate.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpinktransparent);
            btnGenerate.setTextColor(ContextCompat.getColor(this, R.color.colorpink));
        }
    }

    /**
     * @return void
     * Starts qr code expiry timeout
     */
    private void startTimer(final int secs){

        //store the remaining seconds in the view tag
        txtTimeoutVal.setTag(secs);

        //display countdown time
        displayTimer(secs);

        //start thread for the countdown timer
        timerThread = new Thread(new Runnable()
        {
            public void run()
            {
                // One tick per second, secs ticks in all. With secs of 0 or less the loop is
                // skipped and expiry is posted at once.
                int i=0;
                while(i<secs)
                {
                    // An interrupted sleep ends the countdown without posting further updates.
                    try {
                        //countdown each second
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                        return;
                    }

                    //post update on ui thread to display next second
                    handler.post(new Runnable() {
                        // The view tag, not i, holds the displayed count. It starts as the Integer
                        // set in startTimer, so 3 shows 2, 1 and 0 on the three ticks.
                        public void run()
                        {
                            //get seconds left
                            int nextSec = (int)txtTimeoutVal.getTag();

                            //update tag count for next iteration
                            nextSec--;
                            txtTimeoutVal.setTag(nextSec);

                            //display remaining time
                            displayTimer(nextSec);
                        }
                    });
                    i++;
                }

                //countdown has finished, hide the qr code and enable the generate button
                handler.post(new Runnable() {
                    // Posted after the last tick on the same handler, so it runs once the display
                    // reads 0.
                    public void run()
                    {
                        clQRCode.setVisibility(View.GONE);
                        clQRCodeGhost.setVisibility(View.VISIBLE);

                        //enable qr code generate button
                        btnGenerate.setOnClickListener(clickListenerGenerateQRCode);
                        // Restores the enabled look that loadQRCode replaced.
                        btnGenerate.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpinktransparent);
                        btnGenerate.setTextColor(ContextCompat.getColor(ActivityTrustedAddDevice.this, R.color.colorpink));
                    }
                });
            }
        });
        timerThread.start();
    }

    /**
     * @param timeout: seconds until expiry
     * @return void
     * displays the remaining time
     */
    private void displayTimer(int timeout) {

        //calculate hours:minutes:seconds
        int hours = timeout / 3600;
        // For example, 3725 seconds gives 1 hour, remainder 125, 2 minutes and 5 seconds, shown as
        // "1:02:05". 90 gives "01:30" and 0 gives "00:00".
        int remainder = timeout % 3600;
        int mins = remainder / 60;
        int secs = remainder % 60;

        //initialize time string
        StringBuffer timeoutStrBuf = new StringBuffer();

        //check if hours required
        if(hours > 0) {
            // Hours appear only when non-zero and are not padded.
            timeoutStrBuf.append(hours);
            timeoutStrBuf.append(":");
        }

        //append minutes
        if(mins > 0){
            // Minutes and seconds always take two digits.
            if(mins < 10)
                timeoutStrBuf.append("0");
            timeoutStrBuf.append(mins);
        }else{
            timeoutStrBuf.append("00");
        }

        //add separator for seconds
        timeoutStrBuf.append(":");

        //append seconds to display
        if(secs < 10){
            timeoutStrBuf.append("0");
        }
        timeoutStrBuf.append(secs);

        //assign time string to view
        txtTimeoutVal.setText(timeoutStrBuf.toString());
    }

/**
 * @return void
 * Fired on generate button click event, generates a QRCode for the user.
 */
    private View.OnClickListener clickListenerGenerateQRCode = new View.OnClickListener() {
        public void onClick(View v) {
            // Goes through the same path as the startup load, so a click also logs the event and
            // resets the views.
            generateQRCodeClick();
        }
    };

    /**
     * @return void
     * Loads a new qr code
     */
    private void generateQRCodeClick() {

        //load qr code
        loadQRCode();
    }
}
