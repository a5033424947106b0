/*
 * Feeds an animated expandable list where each group is the question at that index of list, and
 * its children are the answer strings map holds under that exact question text. Rows come from the
 * platform's simple list layouts and are reused through convertView, and answers are rendered from
 * HTML via Environment.fromHtml.
 */
package com.selnenia.vivabahrain.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the FAQ list: one group per question, in the order of list, and under it the answers
 * that map holds for that question, shown as HTML.
 */
public class AdapterFaqs extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private final Context context;
    private final ArrayList<String> list;
    /**
     * Keyed by the exact strings in list, so duplicated questions share one answer list.
     */
    private final HashMap<String, ArrayList<String>> map;

    public AdapterFaqs(Context context, ArrayList<String> list, HashMap<String, ArrayList<String>> map) {
        this.context = context;
        this.list = list;
        this.map = map;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; the text is set on every call because a
        // recycled row still shows its previous question.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(groupPosition));
        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        ArrayList<String> answers = map.get(list.get(groupPosition));
        // A question missing from map counts as having no answers, so it still shows as a group
        // that expands to nothing.
        return answers == null ? 0 : answers.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(list.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions inside a group, so they repeat across groups; hasStableIds
        // returns false to match.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(Environment.fromHtml((String) getChild(groupPosition, childPosition)));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
