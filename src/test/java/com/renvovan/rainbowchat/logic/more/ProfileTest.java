/*
 * Tests the own profile screen against the stub server: edits nickname, gender, area, signature
 * and description through sub-screens or dialogs, shows the QR card, changes the avatar through a
 * camera intent and rebinds the phone number by SMS code. Text edits go through
 * OwnProfile.forResult, which runs the input screen, checks that it closed and feeds its result
 * back to the profile. Each change is awaited on screen, since the profile shows it only after the
 * server confirms it, and then checked in the stored user.
 */
package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.ChatJobs;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Store;

/** 个人资料：改昵称、性别、地区、个性签名、其他说明，看二维码名片；长按头像拍照更换头像；换绑手机号。 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	/** 在文本输入界面输入 text 并保存。 */
	private static void input(UserActivity me, int button, String text)
	{
		// The button starts the input screen for a result, which forResult then picks up.
		me.findViewById(button).performClick();
		// forResult also asserts that the input screen closed itself after "保存".
		OwnProfile.forResult(me, a -> {
			Ui.type(a, R.id.screens_input_content_editView, text);
			Ui.clickText(a, "保存");
		});
	}

	/** 等资料界面显示出 text（服务端确认修改后才显示）。 */
	private static void shows(UserActivity me, String text)
	{
		// Waiting on the text covers the round trip to the server before the next edit starts.
		Ui.waitUntil("the profile to show " + text, () -> Ui.texts(me).contains(text));
	}

	@Test
	public void editOwnProfileAndShowQrCard()
	{
		Store.User u = App.account("13900010801", "旧昵称");
		UserActivity me = OwnProfile.open("13900010801");

		input(me, R.id.user_info_nick_nameBtn, "新昵称");
		shows(me, "新昵称");

		// Gender is picked in a MaterialDialog with a custom view; female plus the positive button
		// sends the change.
		me.findViewById(R.id.user_info_sexBtn).performClick();
		MaterialDialog sex = (MaterialDialog)ShadowDialog.getLatestDialog();
		sex.getCustomView().findViewById(R.id.user_info_update_gender_female).performClick();
		sex.getActionButton(DialogAction.POSITIVE).performClick();
		shows(me, "女");

		me.findViewById(R.id.user_info_location).performClick();
		// Province and city are typed into the location screen, which is also started for a
		// result.
		OwnProfile.forResult(me, a -> {
			Ui.type(a, R.id.screens_select_location_provinceView, "广东");
			Ui.type(a, R.id.screens_select_location_cityView, "深圳");
			Ui.clickText(a, "保存");
		});
		shows(me, "广东 深圳");

		input(me, R.id.user_info_what_s_up_btn, "今天天气不错");
		shows(me, "今天天气不错");
		input(me, R.id.user_info_other_captionBtn, "喜欢爬山");
		shows(me, "喜欢爬山");
		// The server keeps its own forms: female as "0" and the area as "中国#广东#深圳", while the
		// screen shows "女" and "广东 深圳".
		assertEquals(java.util.Arrays.asList("新昵称", "0", "中国#广东#深圳", "今天天气不错", "喜欢爬山"),
				java.util.Arrays.asList(u.nickname, u.sex, u.area, u.whatsUp, u.userDesc));

		// 我的名片：二维码
		Ui.clickText(me, "我的名片");
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(Ui.texts(card.getWindow().getDecorView()).contains("新昵称"));
		// The QR code is found as the first ImageView holding a bitmap, since the card's layout
		// IDs are not used here.
		ImageView qr = findImage(card.getWindow().getDecorView());
		assertNotNull(((BitmapDrawable)qr.getDrawable()).getBitmap());
	}

	/**
	 * Depth-first search: a view counts as a hit only if its drawable is a BitmapDrawable, and
	 * children are tried in order until one matches.
	 */
	private static ImageView findImage(android.view.View v)
	{
		if(v instanceof ImageView && ((ImageView)v).getDrawable() instanceof BitmapDrawable)
			return (ImageView)v;
		if(v instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++)
			{
				ImageView hit = findImage(((android.view.ViewGroup)v).getChildAt(i));
				if(hit != null)
					return hit;
			}
		return null;
	}

	@Test
	public void changeAvatarByLongPressWithTheCamera() throws Exception
	{
		Store.User u = App.account("13900070101", "换头像");
		UserActivity me = OwnProfile.open("13900070101");
		ImageView avatar = me.findViewById(R.id.main_more_settings_avatarView);
		ChatJobs.freshFileProviderRoots();
		// A long press on the avatar opens the menu that offers "拍照".
		avatar.performLongClick();
		Ui.clickText(me, "拍照");
		Intent shot = Ui.nextStarted(me);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// Writes a 300x200 picture to the URI the app put in EXTRA_OUTPUT, as the camera would.
		ChatJobs.takePhoto(me, shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300, 200);
		// The data intent is null because the camera result is the file at EXTRA_OUTPUT.
		shadowOf(me).receiveResult(shot, Activity.RESULT_OK, null);
		MoreJobs.awaitToast("头像已更换");

		// 上传到服务端成为我的头像，资料界面显示新头像
		String name;
		// The avatar file name is set by the server's thread, so it is read under the store's
		// lock.
		synchronized(App.server().store)
		{
			name = u.avatarFileName;
		}
		// The file saved locally under the server's avatar name must match, byte for byte, what
		// the server serves for this uid.
		assertArrayEquals(Files.readAllBytes(new File(AvatarHelper.getUserAvatarSavedDirHasSlash(me) + name).toPath()),
				ChatJobs.download(AvatarHelper.getUserAvatarDownloadURL(me, u.uid)));
		// A width of 300 shows that the new photo, not the old avatar, is displayed.
		assertEquals(300, ((BitmapDrawable)avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void changePhoneBySmsCodeThenLogInWithTheNewOne()
	{
		Store.User u = App.account("13900010701", "换手机");
		UserActivity me = OwnProfile.open("13900010701");
		// Account security leads to the phone-change screen.
		me.findViewById(R.id.rl_account_security).performClick();
		Activity phone = Ui.follow(me, UpdatePhoneActivity.class);

		Ui.type(phone, R.id.et_phone, "13900010702");
		phone.findViewById(R.id.tv_get_phone_code).performClick();
		// As in login, the code is read from the stub store under area and new phone.
		Ui.waitUntil("the SMS code", () -> App.server().store.smsCode(App.AREA, "13900010702") != null);
		Ui.type(phone, R.id.et_phone_code, App.server().store.smsCode(App.AREA, "13900010702"));
		phone.findViewById(R.id.btn_submit).performClick();
		// After the change the app goes back to login, and the server already holds the new
		// number.
		LoginActivity login = Ui.follow(phone, LoginActivity.class);
		assertEquals("13900010702", u.phone);

		// Logging in with the new number and the usual password must reach the portal.
		App.submitLogin(login, "13900010702", App.PSW);
		Ui.follow(login, PortalActivity.class);
	}
}
