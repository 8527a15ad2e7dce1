package adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.IconFont;

import com.zuipro.obdenor.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings-style row binder. The config map sets the rows' kind for the whole list; a row may
 * override recyclerType, recyclerNext, recyclerCheck and recyclerDesc with keys of its own.
 * <ul>
 * <li>recyclerType: "text" shows the value, "switch" the switch instead of the value, "checkbox"
 * the checkbox.</li>
 * <li>recyclerCheck "1" shows the check column, recyclerDesc "1" the desc line, recyclerNext "1"
 * the arrow.</li>
 * </ul>
 * Row keys bound: title, desc, value, icon (a glyph of the icon font), iconColor (colour res),
 * iconSize (dimen res), background (drawable res behind the icon), gravity ("center").
 */
public class ConfigAdapter extends BaseRecyclerAdapter<HashMap<String, Object>> {

    protected Context context;
    private final Map<String, Object> config;

    public ConfigAdapter(Context context, Collection<HashMap<String, Object>> data, int layoutId, Map<String, Object> config) {
        super(data, layoutId);
        this.context = context;
        this.config = config;
    }

    /**
     * The row's own value of key, else the list's.
     */
    private Object option(HashMap<String, Object> model, String key) {
        Object value = model.get(key);
        return value != null || config == null ? value : config.get(key);
    }

    private static CharSequence asText(Object value) {
        if (value == null) return "";
        return value instanceof CharSequence ? (CharSequence) value : String.valueOf(value);
    }

    @Override
    protected void onBindViewHolder(SmartViewHolder holder, HashMap<String, Object> model, int position) {
        holder.text(R.id.recycler_title, asText(model.get("title")));

        TextView desc = (TextView) holder.findViewById(R.id.recycler_desc);
        Object descText = model.get("desc");
        boolean showDesc = "1".equals(option(model, "recyclerDesc")) && descText != null && !"".equals(descText);
        desc.setText(asText(descText));
        desc.setVisibility(showDesc ? View.VISIBLE : View.GONE);

        // Rows are recycled, so every attribute is set back to its default when a row lacks it.
        TextView icon = (TextView) holder.findViewById(R.id.recycler_icon);
        Object iconText = model.get("icon");
        if (iconText == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setTypeface(IconFont.getIconFontInstance(context).getIconTypeface());
            icon.setText(asText(iconText));
            Object background = model.get("background");
            icon.setBackgroundResource(background instanceof Integer ? (Integer) background : 0);
            Object color = model.get("iconColor");
            icon.setTextColor(context.getResources().getColor(color instanceof Integer ? (Integer) color : R.color.colorWhite));
            Object size = model.get("iconSize");
            if (size instanceof Integer) {
                icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension((Integer) size));
            } else {
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        }

        LinearLayout content = (LinearLayout) holder.findViewById(R.id.recycler_content);
        content.setGravity("center".equals(model.get("gravity")) ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        holder.setVisibility(R.id.right_layout, View.VISIBLE);

        Object type = option(model, "recyclerType");
        holder.text(R.id.recycler_value, asText(model.get("value")));
        holder.setVisibility(R.id.recycler_value, "switch".equals(type) ? View.GONE : View.VISIBLE);
        // A recycled row's old listener must not fire when the new row's state is set.
        holder.setOnCheckedChangeListener(R.id.recycler_switch, null);
        holder.setVisibility(R.id.recycler_switch, "switch".equals(type) ? View.VISIBLE : View.GONE);
        holder.setOnCheckedChangeListener(R.id.recycler_checkbox, null);
        holder.setVisibility(R.id.recycler_checkbox, "checkbox".equals(type) ? View.VISIBLE : View.GONE);

        TextView check = (TextView) holder.findViewById(R.id.recycler_check);
        check.setTypeface(IconFont.getIconFontInstance(context).getIconTypeface());
        check.setVisibility("1".equals(option(model, "recyclerCheck")) ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.recycler_next, "1".equals(option(model, "recyclerNext")) ? View.VISIBLE : View.GONE);
    }
}
