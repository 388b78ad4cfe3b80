package com.fenroren.tsugunai;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class CreditService {
    private final Context context;
    private final UserModel userModel;

    CreditService(Context context, UserModel userModel) {
        this.context = context;
        this.userModel = userModel;
    }

    /**
     * The credit sections: one supporters section with the name the user posted, or no names while
     * nothing is posted.
     */
    public JSONArray generateFullCredits() {
        JSONArray names = new JSONArray();
        String name = userModel.getCreditName();
        if(!name.isEmpty()) names.put(name);
        return new JSONArray().put(new JSONObject(Map.of("title", context.getString(R.string.credits_supporters_title), "names", names)));
    }
}
