/*
 * Keeps one preference list of time spans editable in a list view. The stored string is parsed
 * into the in-memory list times, which also backs the adapter. Each edit changes times, then
 * save() writes the whole list back and refreshes the view. A tapped row is removed after a
 * confirm dialog. The add button chains two 24-hour pickers and appends "start-end" only once both
 * are set. getShowTime lets other code read the same cleaned-up text without building the
 * fragment.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.zuipro.obdenor.R;

import common.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The scheduled times, stored under one preference as "HH:mm-HH:mm" spans joined by ","
 * (e.g. "08:00-09:00,18:30-19:00"). Tapping a span removes it; the add row asks for its start
 * and end.
 */
@SuppressLint("ValidFragment")
public class TimeListFragment extends BaseFragment {
    private Context context;
    /**
     * Chosen once in the constructor; every read and write of this instance goes to this key.
     */
    private String spKey;
    /**
     * Created in onCreateView, so removing and adding rely on the view having been built first.
     */
    private List<String> times;
    private ArrayAdapter<String> timeAdapter;

    /**
     * type 2 edits the unlock times, 1 the lock times (MyProfile.TimeProfile).
     */
    public TimeListFragment(Context context, int type) {
        this.context = context;
        // Any type other than 2 falls to the lock list, e.g. 0 or 1 both edit TIME_LOCK_LIST.
        this.spKey = type == 2 ? "TIME_UNLOCK_LIST" : "TIME_LOCK_LIST";
    }

    private static List<String> getTimes(Context context, String spKey) {
        List<String> list = new ArrayList<String>();
        // Reading with a String default makes SPUtils return the stored text; a missing key yields
        // "", whose split gives one empty piece.
        for (String span : ((String) SPUtils.get(context, spKey, "")).split(",")) {
            // Trimming and dropping blanks turns " 08:00-09:00 ,,18:30-19:00" into two entries and
            // an empty preference into an empty list.
            if (span.trim().length() > 0) list.add(span.trim());
        }
        return list;
    }

    /**
     * The stored spans as shown and as sent to the scene decision; "" when there are none.
     */
    public static String getShowTime(Context context, String spKey) {
        // Rejoining the parsed list drops stray spaces and empty pieces, so a stored " a ,,b"
        // comes back as "a,b".
        return TextUtils.join(",", getTimes(context, spKey));
    }

    private void save() {
        // The whole list is rewritten each time; joining an empty list stores "".
        SPUtils.put(context, spKey, TextUtils.join(",", times));
        timeAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_list_fragment, container, false);
        times = getTimes(context, spKey);
        // The adapter is given times itself, so changes to that list show after
        // notifyDataSetChanged in save().
        timeAdapter = new ArrayAdapter<String>(context, R.layout.recycler_item, R.id.recycler_title, times);
        ListView listView = (ListView) view.findViewById(R.id.time_list);
        listView.setAdapter(timeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(context).setMessage("删除 " + times.get(position) + " ?")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the index captured when the row was tapped.
                                times.remove(position);
                                save();
                            }
                        }).show();
            }
        });
        view.findViewById(R.id.add_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askTime("开始时间", new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        // Two-digit padding keeps spans fixed-width, e.g. 8 h 5 min gives "08:05";
                        // the fixed locale keeps the digits from following the device's locale.
                        final String start = String.format(Locale.CHINA, "%02d:%02d", hour, minute);
                        // The end picker opens only after a start is set; cancelling it drops the
                        // start, and nothing is saved.
                        askTime("结束时间", new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker picker, int hour, int minute) {
                                times.add(start + "-" + String.format(Locale.CHINA, "%02d:%02d", hour, minute));
                                save();
                            }
                        });
                    }
                });
            }
        });
        return view;
    }

    private void askTime(String title, TimePickerDialog.OnTimeSetListener listener) {
        // Each picker opens at 08:00 in 24-hour mode, whatever was picked before.
        TimePickerDialog dialog = new TimePickerDialog(context, listener, 8, 0, true);
        dialog.setTitle(title);
        dialog.show();
    }
}
