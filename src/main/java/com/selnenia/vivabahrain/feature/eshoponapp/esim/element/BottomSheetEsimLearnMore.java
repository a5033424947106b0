/*
 * Shows HTML content in a WebView inside a bottom sheet that opens fully expanded and has a close
 * icon that dismisses it. The constructor inflates the layout and wires the close icon; display
 * wraps the content in a page that uses the app's regular font and body styles, loads it and shows
 * the sheet.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.esim.element;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public class BottomSheetEsimLearnMore extends BottomSheetBase {

    /**** Variables ****/
    private WebView wvContent;

    /**** Public Functions ****/
    public BottomSheetEsimLearnMore(Context context) {
        super(context);
        setContentView(R.layout.sheet_esim_learn_more);
        loadComponents();
        initialize();
    }
    private void loadComponents() {
        wvContent = findViewById(R.id.wvContent);
    }
    private void initialize() {
        // -- Handle close button --
        ((View) Objects.requireNonNull(findViewById(R.id.ivClose))).setOnClickListener(view -> dismiss());
    }

    public void display(String title, String content) {
        // content goes between the body tags unchanged, so it must be an HTML fragment and not a
        // full document; the style block sets the font from the app assets, the text color and a
        // 15px size.
        String myHtmlString = "<html>\n<head>\n<style type=\"text/css\">\n@font-face {\n    font-family: MyFont;\n    src: url(\"file:///android_asset/fonts/stcforward_regular.ttf\")\n}\nbody {\n    font-family: MyFont;\n    color: #1D252D;\n    font-size: 15px;\n}\n</style>\n</head>\n<body>" + content + "</body>\n</html>";
        wvContent.loadDataWithBaseURL("", myHtmlString, "text/html", "UTF-8","");

        // Gets the behavior from Material's sheet container; skipping the collapsed state means
        // that dragging down from expanded hides the sheet instead of stopping at peek height.
        FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if(bottomSheet != null){
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            if(bottomSheetBehavior != null) {
                bottomSheetBehavior.setSkipCollapsed(true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        show();
    }

    public void display() {}

}
