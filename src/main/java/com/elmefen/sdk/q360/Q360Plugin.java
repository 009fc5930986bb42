/*
 * Bridges the host SDK's JSON command interface to the 360 game-center SDK. The constructor
 * initializes the 360 Matrix on the UI thread. exec then parses a JSON request whose "method"
 * field selects pay, login, get_userinfo or exit_game. Each branch builds a ContainerActivity
 * intent with a function code and hands it to Matrix. The dispatcher callback's JSON becomes a
 * reply built from a copy of the original request, with "ret" 0 for success and -2 otherwise,
 * delivered through service_callback. Login and user lookup post to the configured api_url on a
 * background thread, and state is shared through fields and through the global service config
 * ("360_init", "userId", "login_plat").
 */
package com.elmefen.sdk.q360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.elmefen.sdk.Sdk;
import com.elmefen.sdk.core.Config;
import com.elmefen.sdk.core.IPlugin;
import com.elmefen.sdk.core.service;
import com.elmefen.sdk.core.service_callback;
import com.elmefen.sdk.debug.debug;
import com.elmefen.sdk.utils.Http;
import com.elmefen.sdk.utils.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

public class Q360Plugin implements IPlugin {

	/**
	 * 1 once a 360 SDK init call returned without throwing, 0 otherwise. Every change is mirrored
	 * into the shared config as "360_init", and onResume retries init while it is 0.
	 */
	int setup_ok=0;
	/**
	 * The parsed "360_params" object from the shared config. It is set by init_sdk, so the intent
	 * builders and exit_game rely on init having run first.
	 */
	JSONObject config = null;

	/**
	 * User record cached from the last successful server lookup. While it is non-null, a login
	 * request is answered from it without showing the 360 UI.
	 */
	protected JSONObject user_info;
	/** 登录成功返回的凭证  */
	protected String mAccessToken = null;
	/** 是否是离线模式 */
	private boolean mIsInOffline = false;
	
	public Q360Plugin() {			
		init();
	}
	
	/**
	 * Treats the result as a cancel when "errno" is -1 or absent, since optInt defaults to -1. For
	 * example {"errno":0} is not a cancel but {} is. Unparseable input returns false, so login
	 * then tries to read a token and ends in the error reply.
	 */
	boolean isCancelLogin(String data){
		try {
			int errno = new JSONObject(data).optInt("errno", -1);
			if(-1 == errno ) {
				debug.out("isCancelLogin=="+data);
				return true;
			}
		} catch (Exception e) {
			
		}
		return false;
	}		
			
	void init_sdk(Activity act) throws Exception {
		// Throws when "360_params" is missing or not JSON; init catches that and leaves setup_ok
		// at 0.
		config = new JSONObject(service.pthis.config.getString("360_params"));
		
		try
		{
			// 旧版SDK提供 Matrix.init(Activity)，新版需要回调参数
			Matrix.class.getMethod("init", Activity.class);
			debug.out("old 360sdk");
			Ref.invoke_method(null, "com.qihoo.gamecenter.sdk.matrix.Matrix" , "init", new Class[]{Activity.class}, new Object[]{act} );
		}
		catch(Exception e)
		{
			
			e.printStackTrace();
			debug.out("new 360sdk");
			
			// The callback body is empty, so calls the SDK makes into the game are ignored.
			CPCallBackMgr.MatrixCallBack cpCallBack = new CPCallBackMgr.MatrixCallBack() {

				@Override
				public void execute(Context context, int functionCode, String functionParams) {
				}
			};	
			Matrix.init(act,cpCallBack);
		}
		// Reached only when one of the two init calls returned normally.
		setup_ok = 1;
		service.pthis.config.put("360_init", setup_ok);
		
		// exec posts to the UI thread, so this login runs after init_sdk returns. Its result goes
		// to service.client rather than to any caller's reply.
		boolean auto_login = config.optBoolean("auto_login", false);
		if(auto_login)
		{
			JSONObject src = new JSONObject();
			src.put("method", "login");
			exec(src.toString(),service.client);
		}
	}

	/**
	 * Builds the pay request from the request's "data" object. Any missing key throws
	 * JSONException, which exec's outer catch turns into a pay_result failure. Numeric fields such
	 * as price and uid are read as ints and passed as strings, so a price of 600 becomes "600".
	 * The order id is sent both as app_ext_1 and app_order_id.
	 */
	protected Intent getPayIntent(Activity act,JSONObject src) throws Exception{
		Bundle localBundle = new Bundle();
		JSONObject data = src.getJSONObject("data");

		boolean screen_orientation = config.optBoolean("screen", true);
		localBundle.putBoolean("screen_orientation", screen_orientation);//横竖屏
		localBundle.putString("qihoo_user_id", data.getInt("plat_id")+""); //360帐号id
		localBundle.putString("access_token", data.getString("access_token"));//用户登录后的access_token
		localBundle.putString("amount", data.getInt("price")+""); //支付金额
		localBundle.putString("product_name", data.getString("item_name")); //商品名称
		localBundle.putString("product_id", data.getString("fee_id")); //商品id
		localBundle.putString("notify_uri", data.getString("callbackurl"));//通知地址
		localBundle.putString("app_name", data.getString("appname")); //应用名称
		localBundle.putString("app_user_name", data.getString("username")); //游戏用户名
		localBundle.putString("app_user_id", data.getInt("uid")+""); //游戏用户id
		localBundle.putString("app_ext_1", src.getString("orderId")); //用于回调时返回
		localBundle.putString("app_order_id", src.getString("orderId")); //商户订单号
		// 1025 is the function code the pay branch of exec also sets on the intent.
		localBundle.putInt("function_code", 1025); //功能Code

		Intent intent = new Intent(act,
				ContainerActivity.class);
		intent.putExtras(localBundle);
		return intent;
	}
	/**
	 * Maps optional keys of the 360 config onto login screen extras, each with its own default
	 * when absent. Function code 257 is passed for the login screen.
	 */
	private Intent getLoginIntent(Activity act) throws Exception{
		Intent localIntent = new Intent(act, ContainerActivity.class); 
		
		boolean screen_orientation = config.optBoolean("screen", true);
		localIntent.putExtra("screen_orientation", screen_orientation);//横竖屏
		localIntent.putExtra("function_code",257);//功能码
		  
		boolean login_show_close_icon = config.optBoolean("login_close_button", true);
		localIntent.putExtra("login_show_close_icon", login_show_close_icon);//登陆页面右上角是否显示关闭按钮
		
		boolean support_offline = config.optBoolean("offline_mode", false);
		localIntent.putExtra("support_offline", support_offline);//是否支持离线登录
		
		boolean show_autologin_switch = config.optBoolean("login_switch_enable", true);
		localIntent.putExtra("show_autologin_switch", show_autologin_switch);//登陆页面是否显示 自动登录选项框

		boolean hide_wellcom = config.optBoolean("login_hide_welcom", false);
		localIntent.putExtra("hide_wellcom", hide_wellcom);//登录界面标题，是否隐藏欢迎文案及背景图

		String ui_background_pictrue = config.optString("login_background", "");
		
		if(!"".equals(ui_background_pictrue)){  
		    if(ui_background_pictrue.startsWith("assets://")){
		        String bg = ui_background_pictrue.substring("assets://".length()-1);
		        localIntent.putExtra("ui_background_picture_in_assets", bg);//自定义背景图-->读取assets目录下的 
		    }else{
		        String bg = Config.getFile(act,ui_background_pictrue).getAbsolutePath();
		        localIntent.putExtra("ui_background_pictrue", bg);//自定义背景图-->读取私有目录的绝对路径
		    }
		}

		boolean autologin_noui = config.optBoolean("login_noui", false);//是否显示登陆页面

		localIntent.putExtra("autologin_noui", autologin_noui);

		boolean show_dlg_on_failed_autologin = config.optBoolean("login_fail_show", false);
		
		localIntent.putExtra("show_dlg_on_failed_autologin", show_dlg_on_failed_autologin);//自动登陆失败是否弹出登陆页面
		
		boolean social_share_debug = config.optBoolean("debug_share", false);
		localIntent.putExtra("social_share_debug", social_share_debug);//是否显示游戏分享组件的调试日志
		
		return localIntent;		
	}

	/**
	 * Resets the init flag first, so a failed or skipped init leaves 0 behind. When no activity is
	 * set, nothing is scheduled and onResume calls this again later. The SDK init itself runs on
	 * the UI thread.
	 */
	public void init()
	{
		try 
		{
			setup_ok = 0;
			service.pthis.config.put("360_init", setup_ok);
			if(Sdk.getSdk().act != null)
			{
				Sdk.getSdk().act.runOnUiThread(new Runnable() {
					public void run() {
						try {
							init_sdk(Sdk.getSdk().act);
						} catch (Exception e) {
							e.printStackTrace();
							setup_ok = 0;
							try {
								service.pthis.config.put("360_init", setup_ok);
							} catch (Exception e2) {
							}
						}
					}
				});
			}
		} catch (Exception e) {
		
		}
	}
	
	public void onNewIntent(String src, Object reply) {
		
	}
	String info;
	/**
	 * Returns a fixed capability descriptor. On a JSON error it returns the previous value of
	 * info, which is null on the first call.
	 */
	public String getInfo() 
	{
		
		try{
			JSONObject json = new JSONObject();
			json.put("name", "360");
			json.put("version", "0.0.1");
			JSONArray array = new JSONArray();
			array.put("pay");
			array.put("login");
			array.put("logout");
			array.put("exit_game");
			array.put("set_userinfo");
			array.put("get_userinfo");
			json.put("support",array);
			info = json.toString();
		}catch(Exception e) {
		
		}
		return info;
	}
	/**
	 * exec reads its own parameters and locals of the same names, not these fields.
	 */
	public Object reply;
	public JSONObject src;
	
	/**
	 * All work starts on the UI thread of the current activity, which must be non-null. Any
	 * exception before a 360 screen opens is reported once through the outer catch, with ret -2
	 * and the exception text.
	 */
	public void exec(final String src_s, final Object reply) {
		Sdk.getSdk().act.runOnUiThread(
			new Runnable() {
				public void run() {
					
					try{
						JSONObject src = new JSONObject(src_s);
						final Activity act = Sdk.getSdk().act;
						final String method = src.getString("method");

						debug.out("360 exec="+method);
						
						if("pay".equals(method)) {
							// These reads only check that orderId and data exist; a missing one
							// throws before any screen is shown.
							src.getString("orderId");
							src.getJSONObject("data");
							Intent intent = getPayIntent(Sdk.getSdk().act,src);
							intent.putExtra("function_code",1025);//功能码      
								debug.out("getPayIntent===="+intent);
							Matrix.invokeActivity(act,
								intent, 
								new IDispatcherCallback() {
									@Override
									public void onFinished(String data_s) {
										try{
											JSONObject data = new JSONObject(data_s);
											// An absent error_code is read as 0 and reported as
											// success. Codes 1, -1 and -2 map to ret -2, and any
											// other code also gives -2 plus error "relogin". The
											// raw 360 result is attached as "360_data".
											int errorCode = data.optInt("error_code");
											JSONObject ret = new JSONObject(src_s);
											switch (errorCode) {
											case 0://pay      success
												// 360的pay result
												ret.put("method", "pay_result");
												ret.put("ret", 0);
												ret.put("360_data", data);
												service_callback.callback(reply, ret.toString(), 0);
												break;
											case 1:
												// 360的pay result
												ret.put("method", "pay_result");
												ret.put("ret", -2);
												ret.put("360_data", data);
												service_callback.callback(reply, ret.toString(), -2);
												break;
											case -1:
												// 360的pay result
												ret.put("method", "pay_result");
												ret.put("ret", -2);
												ret.put("360_data", data);
												service_callback.callback(reply, ret.toString(), -2);
												break;
											case -2:
												// 360的pay result
												ret.put("method", "pay_result");
												ret.put("ret", -2);
												ret.put("360_data", data);
												service_callback.callback(reply, ret.toString(), -2);
												break;
											default:
												// 360的pay result
												ret.put("method", "pay_result");
												ret.put("ret", -2);
												ret.put("360_data", data);
												ret.put("error", "relogin");
												service_callback.callback(reply, ret.toString(), -2);
												break;
											}
									
										}catch(Exception e) {
											e.printStackTrace();
										}
									}
							  }
							);
						}else
						if("login".equals(method)) {		
							// Repeat logins are served from the cache, which is cleared only when
							// a new 360 login result arrives.
							if(user_info != null)
							{
								JSONObject ret= new JSONObject(src_s);
								ret.put("data", user_info);
								ret.put("ret", 0);
								service_callback.callback(reply, ret.toString(), 0);
								return;
							}
							Intent intent = getLoginIntent(Sdk.getSdk().act);
							Matrix.execute(act, intent, new IDispatcherCallback(){
							   @Override
							   public void onFinished(final String data) {
								   // The dispatcher callback starts a new thread because
								   // Http.http_post blocks.
								   Thread t = new Thread(new Runnable()
									{
										public void run()
										{
											try{
												if(!isCancelLogin(data)){
													mIsInOffline = false;
													// Clearing the cache here means a failed server
													// lookup leaves later login calls without a cached
													// user.
													user_info = null;
													
													debug.out("360 onFinished");
													JSONObject j_data = new JSONObject(data);									
													
													mAccessToken = j_data.getJSONObject("data").getString("access_token");
													
													if(!TextUtils.isEmpty(mAccessToken)){
														JSONObject req = new JSONObject();
														
														req.put("config", service.pthis.config);
														req.put("op", "360login");
														
														// The whole 360 result, not just the token, is sent
														// under "accesstoken", and the request also carries
														// the full shared config.
														req.put("accesstoken", j_data);

														String url = service.pthis.config.optString("api_url", "https://sdk.payhost.example/pay/api.php");
														String s_userinfo = Http.http_post(url, req.toString());
														
														// An empty response string is treated as a failed
														// request.
														if(!"".equals(s_userinfo)){
													
															JSONObject ret = new JSONObject(src_s);
															JSONObject s_ret = new JSONObject(s_userinfo);
															// Success needs both ret 0 and a data object. The
															// user id is then stored in the shared config, so
															// data.id must be an int or the catch reports an
															// error.
															if ( s_ret.optInt("ret",-1) == 0 && s_ret.has("data") ){
																ret.put("ret", 0);
																JSONObject user_data = s_ret.getJSONObject("data");
																service.pthis.config.put("userId",user_data.getInt("id"));
																service.pthis.config.put("login_plat", "360");
																ret.put("data", user_data);
																user_info = ret.getJSONObject("data");
																service_callback.callback(reply, ret.toString(), 0);																
															}else{
																ret.put("ret", -2);
																service_callback.callback(reply, ret.toString(), -2);																																
															}
														} else {
															JSONObject ret= new JSONObject(src_s);
															ret.put("ret", -2);
															service_callback.callback(reply, ret.toString(), -2);
														}
													} else {
														JSONObject ret= new JSONObject(src_s);
														ret.put("ret", -2);
														service_callback.callback(reply, ret.toString(), -2);
													}
												} else {
													JSONObject ret= new JSONObject(src_s);
													ret.put("ret", -2);
													ret.put("error", "cancel");
													service_callback.callback(reply, ret.toString(), -2);
												}
											}catch(Exception e){
												e.printStackTrace();
												try{
													JSONObject ret = new JSONObject(src_s);
													ret.put("ret", -2);
													ret.put("error", e.toString());
													service_callback.callback(reply, ret.toString(), -2);
												}catch(Exception e1){
												}
											}
										}
									});
								   t.start();
							   }
							});
						}else if("get_userinfo".equals(method)){
							// Needs a prior 360 login that produced a non-empty token; otherwise
							// it replies at once with error "not_login".
							if (!TextUtils.isEmpty(mAccessToken)) {
								Thread t = new Thread(new Runnable()
								{
									public void run()
									{
										try{
											JSONObject req = new JSONObject();
											
											req.put("config", service.pthis.config);
											req.put("op", "360login");
											

											String url = service.pthis.config.optString("api_url", "https://sdk.payhost.example/pay/api.php");
											String s_userinfo = Http.http_post(url, req.toString());
											
											if(!"".equals(s_userinfo)){
										
												JSONObject ret = new JSONObject(src_s);
												JSONObject s_ret = new JSONObject(s_userinfo);
												// Unlike login, only ret is checked here. A missing
												// data object throws and is reported through the
												// catch with the exception text.
												if ( s_ret.optInt("ret",-1) == 0 ){
													ret.put("ret", 0);
													ret.put("data", s_ret.getJSONObject("data"));
													user_info = ret.getJSONObject("data");
													service_callback.callback(reply, ret.toString(), 0);																
												}else{
													ret.put("ret", -2);
													service_callback.callback(reply, ret.toString(), -2);																																
												}
											} else {
												JSONObject ret= new JSONObject(src_s);
												ret.put("ret", -2);
												service_callback.callback(reply, ret.toString(), -2);
											}
										}catch(Exception e){
											e.printStackTrace();
											try{
												JSONObject ret = new JSONObject(src_s);
												ret.put("ret", -2);
												ret.put("error", e.toString());
												service_callback.callback(reply, ret.toString(), -2);
											}catch(Exception e1){
											}
										}
									}
								});
								t.start();
							}else{
								JSONObject ret= new JSONObject(src_s);
								ret.put("ret", -2);
								ret.put("error", "not_login");
								service_callback.callback(reply, ret.toString(), -2);
							}
						}else if("exit_game".equals(method)) {
							Bundle localBundle = new Bundle();
							localBundle.putBoolean("screen_orientation", config.optBoolean("screen", true));
							// 2050 is the function code for the exit screen, whose result carries
							// the "which" field read below.
							localBundle.putInt("function_code", 2050);
							Intent localIntent = new Intent(Sdk.getSdk().act,
								ContainerActivity.class);
							localIntent.putExtras(localBundle);
					      	Matrix.invokeActivity(Sdk.getSdk().act, localIntent,
							    new IDispatcherCallback() {
						      @Override
						      public void onFinished(String data) {
	    							  try{
	    								  // which 0 gets a cancel reply. 1, any other value, or a
	    								  // missing field (read as -1) finishes the activity and
	    								  // kills the process, so no reply is sent.
	    								  int which = new JSONObject(data).optInt("which",-1);
	    								  JSONObject ret = new JSONObject(src_s);
								      switch (which) {
								      case 0:
	    								  ret.put("ret", -2);
	    								  ret.put("error", "cancel");
	    								  service_callback.callback(reply, ret.toString(), -2);
	    																	
								       break;
								      case 1: 
								      	default:
								    	  Sdk.getSdk().act.finish();
	    								  android.os.Process.killProcess(android.os.Process.myPid());	
	    								  break;
								      }
	    							  }catch(Exception e) {
	    								  e.printStackTrace();
	    							  }
						       }
						});
						}
					}catch(Exception e) {
						try{
							e.printStackTrace();
							JSONObject ret = new JSONObject(src_s);
							// A failed pay request is renamed pay_result, so callers see the same
							// method name as in the pay callbacks.
							String method = ret.getString("method");
							if("pay".equals(method)) {
								ret.put("method", "pay_result");
							}
							ret.put("ret", -2);
							ret.put("error", e.toString());
							service_callback.callback(reply, ret.toString(), -2);
						}catch(Exception e1){
									
						}
					}
		}});
	}
	public void onResume(JSONObject src, Object reply) {		
	}
	public void onPause(JSONObject src, Object reply) {
	}
	public void onDestroy(JSONObject src, Object reply) {
	}
	public void onActivityResult(String src, Object reply) {
	}
	/**
	 * Clears the init flag before destroying the SDK, so a later onResume reinitializes.
	 */
	@Override
	public void onDestroy(String src, Object reply) {
		try {
			setup_ok = 0;
			service.pthis.config.put("360_init", setup_ok);
			Matrix.destroy(Sdk.getSdk().act);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onPause(String src, Object reply) {
		
	}
	@Override
	public void onResume(String src, Object reply) {
		// Retries init only while setup_ok is 0 and an activity exists.
		if(setup_ok==0)
		if( Sdk.getSdk().act!= null)
		{
			init();
		}
	}
}
