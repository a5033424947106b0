/*
 * Supplies the line-type choices for the switch flow as lists of Line, each built from a display
 * string, a code string and an icon drawn from resources. One shared instance holds both lists.
 * The "from" list is built once and reused until invalidate clears it. The "to" list is rebuilt on
 * each call from the caller's current line code.
 */
package com.selnenia.vivabahrain.feature.switchtostc.controller;

import android.content.Context;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.switchtostc.model.Line;

import java.util.ArrayList;

public class ControllerSTS {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static ControllerSTS instance = null;

    private final ArrayList<Line> switchFromLines = new ArrayList<>();
    private final ArrayList<Line> switchToLines = new ArrayList<>();

    public static ControllerSTS getInstance() {
        if (instance == null) {
            instance = new ControllerSTS();
        }
        return instance;
    }

    /**
     * Empties both lists, so the next getSwitchFromLines call rebuilds its entries from that
     * call's context strings.
     */
    public void invalidate() {
        switchToLines.clear();
        switchFromLines.clear();
    }

    public ArrayList<Line> getSwitchFromLines(Context context) {
        // Filled only when empty, so strings from the first caller's context stay until
        // invalidate; the order is fiber, broadband, postpaid voice, prepaid voice.
        if (switchFromLines.isEmpty()) {
            Line line;

            line = new Line(context.getString(R.string.sts_line_fiber), context.getString(R.string.sts_line_code_fiber), R.drawable.ic_sts_fiber);
            switchFromLines.add(line);

            line = new Line(context.getString(R.string.sts_line_broadband), context.getString(R.string.sts_line_code_broadband), R.drawable.ic_sts_broadband);
            switchFromLines.add(line);

            line = new Line(context.getString(R.string.sts_line_postpaid_voice), context.getString(R.string.sts_line_code_postpaid_voice), R.drawable.ic_sts_voice);
            switchFromLines.add(line);

            line = new Line(context.getString(R.string.sts_line_prepaid_voice), context.getString(R.string.sts_line_code_prepaid_voice), R.drawable.ic_sts_voice);
            switchFromLines.add(line);
        }
        return switchFromLines;
    }

    public ArrayList<Line> getSwitchToLines(Context context, String currentLineType) {
        // The same list object is cleared and refilled, so a list returned by an earlier call
        // changes too.
        switchToLines.clear();

        Line line;

        line = new Line(context.getString(R.string.sts_line_family_plan), context.getString(R.string.sts_line_code_family_plan), R.drawable.ic_sts_family_plan);
        switchToLines.add(line);

        // currentLineType must be non-null. A fiber or broadband code, compared ignoring case,
        // yields family plan, fiber, broadband; any other code yields family plan, prepaid voice,
        // postpaid voice. Callers rely on these three positions.
        if (currentLineType.equalsIgnoreCase(context.getString(R.string.sts_line_code_fiber)) || currentLineType.equalsIgnoreCase(context.getString(R.string.sts_line_code_broadband))) {
            line = new Line(context.getString(R.string.sts_line_fiber), context.getString(R.string.sts_line_code_fiber), R.drawable.ic_sts_fiber);
            switchToLines.add(line);

            line = new Line(context.getString(R.string.sts_line_broadband), context.getString(R.string.sts_line_code_broadband), R.drawable.ic_sts_broadband);
            switchToLines.add(line);
        } else {
            line = new Line(context.getString(R.string.sts_line_prepaid_voice), context.getString(R.string.sts_line_code_prepaid_voice), R.drawable.ic_sts_voice);
            switchToLines.add(line);

            line = new Line(context.getString(R.string.sts_line_postpaid_voice), context.getString(R.string.sts_line_code_postpaid_voice), R.drawable.ic_sts_voice);
            switchToLines.add(line);
        }

        return switchToLines;
    }
}
