/*
 * Adapts the DuoKu platform SDK to the PlatformHandleDelegate hooks. initializeSDK configures and
 * starts the platform. openLoginPage and openChargePage launch SDK activities from Intents that
 * carry a function_code bundle. The login and float-window callbacks parse a JSON state_code and
 * drive Aegis.activity_instance.m_LibControl. Every method goes through the shared
 * Aegis.activity_instance, so that activity must exist before any call, and resume and pause are
 * forwarded to DKGameSDK with the same app key.
 */
package com.tencent.dbdj.baidu.duoku;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.duoku.game.DKGameSDK;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.IDKSDKCallBack;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DuoKuHandleManager extends PlatformHandleDelegate {

    /**
     * The same key is given to the platform settings at init and to DKGameSDK on every resume and
     * pause, so one value serves all three.
     */
    private final String APP_KEY = "YOUR_APP_KEY";
    //游戏id
    private final String APP_ID = "YOUR_APP_ID";
    //充值兑换比例
    private final int RATE = 10;


    /**
     * 构造登录界面的Intent
     */
    public Intent GetLoginIntent() {
        Bundle bundle = new Bundle();
        // The function_code value, 1001 here, is the only extra this Intent carries to
        // DKContainerActivity.
        bundle.putInt("function_code", 1001);
        Intent intent = new Intent(Aegis.activity_instance, DKContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * 构造充值界面的Intent
     *
     * @param amount     充值金额
     * @param rate       兑换比例
     * @param BeiSubject 游戏币名称
     * @param CporderId  订单号
     * @param ExtInfo    扩展信息
     */
    public Intent GetRechargeIntent(int amount, int rate, String BeiSubject,
                                    String CporderId, String ExtInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("function_code", 2001);
        //传递给充值界面的参数
        bundle.putString("cp_amount", amount + "");
        bundle.putString("cp_exchange_ratio", rate + "");
        bundle.putString("cp_order_id", CporderId);
        bundle.putString("cp_pay_desc", ExtInfo);
        bundle.putString("cp_gamebi_name", BeiSubject);
        Intent intent = new Intent(Aegis.activity_instance,
                DKPaycenterActivity.class);

        intent.putExtras(bundle);
        return intent;
    }


    @Override
    public void initializeSDK() {
        //初始化游戏，在游戏初始化前调用
        DkPlatformSettings platformSettings = new DkPlatformSettings();
        // Every setting has to be in place before DkPlatform.init below reads the object.
        platformSettings.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);//游戏类型
        platformSettings.setAppid(APP_ID);//appId ，必填
        platformSettings.setAppkey(APP_KEY);//appKey，必填
        platformSettings.setmVersionName("1.0.14");
        //横屏
        platformSettings.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
        DkPlatform.init(Aegis.activity_instance, platformSettings);

    }

    @Override
    public void openLoginPage() {
        DkPlatform.invokeActivity(Aegis.activity_instance, GetLoginIntent(), new IDKSDKCallBack() { //帐号中心登录回调
            @Override
            public void onResponse(String response) {
                // These defaults survive a parse failure. state_code is read first, so a missing
                // user_name or user_sessionid throws after the code is already set, leaving "" for
                // the session and name. user_id uses optInt, so a missing id gives 0 without
                // throwing. If the JSON itself is bad, the code stays 0 and no branch runs.
                int loginStateCode = 0;
                String accessToken_sessionidString = "";
                String userName = "";
                int UserId = 0;
                try {
                    JSONObject jo = new JSONObject(response);
                    loginStateCode = jo.getInt("state_code");
                    userName = jo.getString("user_name");
                    UserId = jo.optInt("user_id");
                    accessToken_sessionidString = jo
                            .getString("user_sessionid");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //这里处理登录成功的
                if (1021 == loginStateCode) {
                    // Order matters here: LoginSuccess gets the id, the session id, an empty third
                    // argument and the name, then StartLogin runs, then the float-window callback
                    // is registered.
                    Aegis.activity_instance.m_LibControl.LoginSuccess(UserId, accessToken_sessionidString, "", userName);
                    Aegis.activity_instance.m_LibControl.StartLogin();
                    showFloatButton();

                } else if (1106 == loginStateCode) { //取消登陆
                    Toast.makeText(Aegis.activity_instance, "用户取消登录", Toast.LENGTH_LONG).show();
                } else if (1004 == loginStateCode) {
                    // Code 1004 sends the game back to its start screen through ExitGameToStart.
                    Aegis.activity_instance.m_LibControl.ExitGameToStart();
                }

            }
        });
    }

    @Override
    public void openChargePage(int serverID, String rolename, int charge_num, int diamond) {
        // The order id is a random UUID with its dashes removed, so it is 32 hex characters.
        String orderId = UUID.randomUUID().toString().replace("-", "");
        // For example, serverID 3 and third-party UID "abc" give "3&uid=abc", which becomes the
        // cp_pay_desc extra.
        String ExtInfo = serverID + "&uid=" + Aegis.activity_instance.m_LibControl.GetThirdPlatformUID();
        // For example, diamond 60 yields "60钻石", shown as the game-currency name.
        final String BeiSubjectString = diamond + "钻石";
        DkPlatform.invokeActivity(Aegis.activity_instance, GetRechargeIntent(charge_num, RATE, BeiSubjectString, orderId, ExtInfo), new IDKSDKCallBack() {

            @Override
            public void onResponse(String resultInfo) {
            }
        });


    }

    @Override
    public void doLogout() {
        // doLogout, hideFloatButton and clean all end the platform session with DkPlatform.destroy
        // on the shared activity.
        DkPlatform.destroy(Aegis.activity_instance);
    }

    @Override
    public void hideFloatButton() {
        DkPlatform.destroy(Aegis.activity_instance);
    }

    @Override
    public void showFloatButton() {
        // Showing the float bar here only means registering the suspend-window callback in
        // SetDuoKuFloatBar.
        SetDuoKuFloatBar();
    }

    @Override
    public void onResume() {
        DKGameSDK.onResume(Aegis.activity_instance, APP_KEY);
    }

    @Override
    public void onPause() {
        DKGameSDK.onPause(Aegis.activity_instance, APP_KEY);
    }

    @Override
    public void clean() {
        DkPlatform.destroy(Aegis.activity_instance);
    }

    @Override
    public void onSwitchAccount() {

    }

    //设置多酷悬浮框事件
    public void SetDuoKuFloatBar() {
        DkPlatform.setDKSuspendWindowCallBack(new IDKSDKCallBack() { //多酷悬浮框回调
            @Override
            public void onResponse(String response) {

                // If the response can't be parsed, action stays 0 and nothing happens.
                int action = 0;
                JSONObject jsonObjectString;
                try {
                    jsonObjectString = new JSONObject(response);
                    action = jsonObjectString.getInt("state_code");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (action == 2005) {
                    //退出到渠道登录
                    Aegis.activity_instance.m_LibControl.ExitGameToStart();
                    // After the game exits to start, the float button is hidden through the static
                    // AegisLibControl call.
                    AegisLibControl.HideThirdPartyFloatButton();
                }
            }
        });
    }

}
