/*
 * Sign-up form built in code on top of BaseLoginDialogFragment. onCreate fetches the preferences,
 * web service and DaoManager singletons and the current language, and onCreateView uses them to
 * build and localize four input fields and two buttons. Tapping register validates the fields with
 * checkInput, shows a progress dialog and sends the request through TordeRioWS. The two Volley
 * listeners close that dialog and then either report a connection error or hand the reply to
 * parserResponse. Cancel and a completed sign-up both end by posting FinishTordeRioActivity on the
 * default EventBus.
 */
package com.torderio.android.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;
import android.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Registration form built entirely in code. A successful reply is stored in preferences as the
 * logged-in session. The chat service is then started, and a Welcome event is posted followed by a
 * FinishTordeRioActivity event.
 */
public class UserRegisterFragment extends BaseLoginDialogFragment implements View.OnClickListener, View.OnTouchListener {
	/**
	 * TAG is passed as the first argument of ws.register as well as naming the class.
	 */
	private static final String TAG = UserRegisterFragment.class.getSimpleName();
	/**
	 * One grey serves as the hint color, the divider color and the cancel button's text color.
	 */
	private final String COLOR_TEXT = "#8e8e93";

	private Context context;
	private EditText edtName;
	private EditText edtPassword;
	private EditText edtEmail;
	private EditText edtFullname;
	private Button btnCancel;
	private Button btnRegister;
	private String language;
	/**
	 * A new progress dialog is created on every register tap, and whichever Volley listener
	 * answers dismisses it.
	 */
	private TordeRioProgress progress;
	private DaoManager daoManager;
	private TordeRioPreferences pref;
	private TordeRioWS ws;
	
	public static UserRegisterFragment newInstance() {
		return new UserRegisterFragment();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The hosting activity serves as context, and these singletons are set up here so that
		// onCreateView can read language and daoManager to localize every label.
		context = getActivity();
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
		ws = TordeRioWS.getInstance().initialize(context);
		daoManager = DaoManager.getInstance(context);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Each field and the button row are 48 dp high. With padding at 8 dp, the side margins are
		// 16 dp, and each button gives up 4 dp, so the gap between them is 8 dp.
		int height = DeviceUtil.convertDpToPixel(context, 48);
		int padding = DeviceUtil.convertDpToPixel(context, 8);
		
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LinearLayout layoutWrapperInput = new LinearLayout(context);
		// A single white nine-patch behind the wrapper makes the four fields look like one card.
		ResourceUtil.setViewBackgroundNinePatch(context, layoutWrapperInput, daoManager, "com_torderio_btn_white.9.png");
		layoutWrapperInput.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpWraperInput = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpWraperInput.setMargins(2 * padding, padding, 2 * padding, 0);
		layoutWrapperInput.setLayoutParams(lpWraperInput);
		
		edtName = new EditText(context);
		// Clearing each EditText's own background lets the shared nine-patch show through, with
		// divider views drawn between the fields.
		ResourceUtil.setViewBackground(edtName, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtName, daoManager, "ic_sdk_username.png");
		edtName.setCompoundDrawablePadding(padding);
		edtName.setHint(daoManager.getStringByKey("username", language));
		edtName.setTextColor(Color.BLACK);
		edtName.setHintTextColor(Color.parseColor(COLOR_TEXT));
		edtName.setTextSize(14);
		edtName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		
		View line1 = new View(context);
		line1.setBackgroundColor(Color.parseColor(COLOR_TEXT));
		// The divider height is 1 raw pixel, not converted from dp, so it stays one pixel thick on
		// any screen density.
		line1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		edtPassword = new EditText(context);
		ResourceUtil.setViewBackground(edtPassword, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtPassword, daoManager, "ic_sdk_password.png");
		edtPassword.setCompoundDrawablePadding(padding);
		edtPassword.setHint(daoManager.getStringByKey("password", language));
		edtPassword.setTextColor(Color.BLACK);
		edtPassword.setHintTextColor(Color.parseColor(COLOR_TEXT));
		edtPassword.setTextSize(14);
		// Combining the password variation with the text class makes the field mask the typed
		// characters.
		edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		edtPassword.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		
		View line2 = new View(context);
		line2.setBackgroundColor(Color.parseColor(COLOR_TEXT));
		line2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		edtEmail = new EditText(context);
		ResourceUtil.setViewBackground(edtEmail, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtEmail, daoManager, "ic_sdk_email.png");
		edtEmail.setCompoundDrawablePadding(padding);
		edtEmail.setHint(daoManager.getStringByKey("email", language));
		edtEmail.setTextColor(Color.BLACK);
		edtEmail.setHintTextColor(Color.parseColor(COLOR_TEXT));
		edtEmail.setTextSize(14);
		edtEmail.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		
		View line3 = new View(context);
		line3.setBackgroundColor(Color.parseColor(COLOR_TEXT));
		line3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		edtFullname = new EditText(context);
		ResourceUtil.setViewBackground(edtFullname, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtFullname, daoManager, "ic_sdk_fullname.png");
		edtFullname.setCompoundDrawablePadding(padding);
		edtFullname.setHint(daoManager.getStringByKey("display_name", language));
		edtFullname.setTextColor(Color.BLACK);
		edtFullname.setHintTextColor(Color.parseColor(COLOR_TEXT));
		edtFullname.setTextSize(14);
		edtFullname.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		
		layoutWrapperInput.addView(edtName);
		layoutWrapperInput.addView(line1);
		layoutWrapperInput.addView(edtPassword);
		layoutWrapperInput.addView(line2);
		layoutWrapperInput.addView(edtEmail);
		layoutWrapperInput.addView(line3);
		layoutWrapperInput.addView(edtFullname);

		LinearLayout layoutWrapperAction = new LinearLayout(context);
		layoutWrapperAction.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpWrapperAction = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lpWrapperAction.setMargins(2 * padding, padding, 2 * padding, 0);
		layoutWrapperAction.setLayoutParams(lpWrapperAction);
		
		btnCancel = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnCancel, daoManager, "com_torderio_btn_white.9.png");
		btnCancel.setText(daoManager.getStringByKey("cancel", language));
		btnCancel.setTextColor(Color.parseColor(COLOR_TEXT));
		btnCancel.setTextSize(14);
		btnCancel.setTypeface(btnCancel.getTypeface(), Typeface.BOLD);
		// Zero width with weight 1.0 on both buttons splits the row width equally between them.
		LinearLayout.LayoutParams lpCancel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		lpCancel.setMargins(0, 0, padding / 2, 0);
		btnCancel.setLayoutParams(lpCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setOnTouchListener(this);
		
		btnRegister = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnRegister, daoManager, "com_torderio_btn_blue.9.png");
		btnRegister.setText(daoManager.getStringByKey("sign_up", language));
		btnRegister.setTextColor(Color.WHITE);
		btnRegister.setTextSize(14);
		btnRegister.setTypeface(btnRegister.getTypeface(), Typeface.BOLD);
		LinearLayout.LayoutParams lpRegister = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		lpRegister.setMargins(padding / 2, 0, 0, 0);
		btnRegister.setLayoutParams(lpRegister);
		btnRegister.setOnClickListener(this);
		btnRegister.setOnTouchListener(this);
		
		layoutWrapperAction.addView(btnCancel);
		layoutWrapperAction.addView(btnRegister);

		root.addView(layoutWrapperInput);
		root.addView(layoutWrapperAction);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Cancel only posts FinishTordeRioActivity; nothing is sent to the server.
		if (v == btnCancel){
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else if (v == btnRegister){
			String userName = edtName.getText().toString();
			String password = edtPassword.getText().toString();
			String email = edtEmail.getText().toString();
			String fullName = edtFullname.getText().toString();
			
			// An empty message means every field passed. Otherwise it holds the text for the first
			// empty field, which is shown as a toast and no request is sent.
			String message = checkInput(userName, password, email, fullName);
			if (TextUtils.isEmpty(message)){
				try {
					// The progress dialog is shown before the request is queued, and both
					// registerListener and registerErrorListener dismiss it.
					progress = new TordeRioProgress(context);
					progress.show();
					ws.register(TAG, userName, password, email, fullName, registerListener, registerErrorListener);
					// The register analytics event is sent once per accepted tap, before any reply
					// arrives.
					ws.sendGaEventLogin("register");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				TordeRioToast toast = new TordeRioToast(context, message);
				toast.show();
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing a button dims it to 70% opacity and lifting the finger restores it. Returning
		// false leaves the event to the button, so onClick still fires.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			ViewHelper.setAlpha(v, 0.7f);
		} else if (event.getAction() == MotionEvent.ACTION_UP){
			ViewHelper.setAlpha(v, 1.0f);
		}
		return false;
	}
	
	//Ham nay dung de kiem tra thong tin nhap vao
    //Input:
    //	-username
    //  -password
    //	-email
    //	-fullname
    //Output:
    //	-message
	private String checkInput(String username, String password, String email, String fullname){
		// The checks run in form order, so with both username and password empty only the username
		// message is returned. TextUtils.isEmpty tests length only, so a field holding only spaces
		// passes.
		String message = "";
		if (TextUtils.isEmpty(username)){
			message = daoManager.getStringByKey("msg_username_empty", language);
		} else if(TextUtils.isEmpty(password)){
			message = daoManager.getStringByKey("msg_password_empty", language);
		} else if (TextUtils.isEmpty(email)){
			message = daoManager.getStringByKey("msg_email_empty", language);
		} else if (TextUtils.isEmpty(fullname)){
			message = daoManager.getStringByKey("msg_fullname_empty", language);
		}
		return message;
	}
	
    //Listener: Xu ly phan hoi tu viec register
    //Input:
    //	-response
    private Response.Listener<JSONObject> registerListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// A successful HTTP reply can still be a refused sign-up, so after the progress dialog
			// closes, parserResponse decides from the body.
			TordeRioLog.i(getActivity(), "Register request success");
			progress.dismiss();
			parserResponse(response);
		}
    };
    
    //Listener: Xu ly loi tu viec register
    private Response.ErrorListener registerErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Any Volley error logs register_error and shows a fixed connection message, never
			// text from the server.
			TordeRioLog.i(getActivity(), "Register request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("register_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};
	    
	//Ham nay dung de phan tich du lieu register tra ve tu server
	private void parserResponse(JSONObject response){
		// Success needs status true and errorCode 0. A missing status defaults to false and fails,
		// but a missing errorCode defaults to 0, so a body of {"status":true} counts as success.
		// On failure the server's message is shown, or "Error" when the body has none.
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "message", "Error");
		if (status && errorCode == 0){
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			//Sau khi register thi tien hanh luu du lieu vao Preferences de dang su dung
			ws.sendGaEventLogin("register_success");
			if(jsoData.has("appota")){
				JSONObject jsoAppota = JSONUtil.getJSONObject(jsoData, "appota");
				JSONUtil.getString(jsoAppota, "access_token", "");
				JSONUtil.getString(jsoAppota, "refresh_token", "");
				JSONUtil.getInt(jsoAppota, "expires_in", 0);
				JSONUtil.getString(jsoAppota, "token_type", "");
				JSONUtil.getInt(jsoAppota, "user_id", 0);
			}
			// Only the torderio object feeds the stored session.
			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");
			
			//Token de gui len server
			String accessToken = JSONUtil.getString(jsoTorderio, "access_token", "");
			pref.saveAccessToken(accessToken);
			
			//User ID
			String userId = JSONUtil.getString(jsoTorderio, "userId", "");
			pref.saveUserId(userId);
			
			//Token expire date
	    	String expireDate = JSONUtil.getString(jsoTorderio, "expires_in", "");
	    	pref.saveExpireDate(expireDate);
	    	
	    	//Display name
	    	String displayName = JSONUtil.getString(jsoTorderio, "fullname", "");
	    	pref.saveDisplayName(displayName);
	    	
	    	//Avatar
	    	String avatar = JSONUtil.getString(jsoTorderio, "avatar", "");
	    	pref.saveAvatar(avatar);

	    	//Trang thai login
	    	pref.setLogin(true);
	    	pref.setQuick(false);
	    	
	    	//Phan mqtt subs
	    	JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio, "subscription");
	    	JSONUtil.getString(jsoSubscription, "host", "");
			JSONUtil.getInt(jsoSubscription, "port", 0);
			JSONUtil.getString(jsoSubscription, "encrypt", "");
			JSONUtil.getString(jsoSubscription, "clientId", "");
			JSONUtil.getString(jsoSubscription, "publicKey", "");
			
			//Start service
			context.startService(new Intent(context, ChatService.class));
						
			//Hien thi thong tin welcome
			EventBus.getDefault().post(new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
			
			//Finish activity
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			//Hien thi thong bao loi
			ws.sendGaEventLogin("register_error");
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}
}
