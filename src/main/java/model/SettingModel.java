/*
 * Only stores the Context it is given at construction; it declares no other behaviour.
 */
package model;

import android.content.Context;

public class SettingModel {
    private Context context;

    public SettingModel(Context context) {
        this.context = context;
    }


}
