/*
 * Walks the own profile's media screens: records a voice intro, uploads it, plays it after
 * deleting the local copy and deletes it; then uploads a photo picked through a chooser and views
 * it after removing local files. Robolectric records no sound, so the test reaches into the
 * recording dialog by reflection (MoreJobs.field) to find where the file must be written. The stub
 * store's resources list is checked under its lock after each server-side change.
 */
package com.renvovan.rainbowchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.logic.profile.photo.ViewPhotoActivity;
import com.renvovan.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubserver.Store;

/** 个人资料中的语音介绍（录制、上传、播放、删除）和个人相册（上传、查看），从“我”页签进入个人资料。 */
@RunWith(RobolectricTestRunner.class)
public class ProfileMediaTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	@Test
	public void recordUploadPlayAndDeleteVoiceThenUploadAndViewPhoto() throws Exception
	{
		// the host's sound player knows the length of the voice files it is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Store.User me = App.account("13900050021", "资料测试");
		UserActivity profile = OwnProfile.open("13900050021");

		// 语音介绍：标题栏右边的按钮开始录音，录 3 秒后“完成并上传”
		MoreJobs.tap(profile, "语音介绍");
		PVoiceViewActivity voices = Ui.follow(profile, PVoiceViewActivity.class);
		voices.getCustomeTitleBar().getRightGeneralButton().performClick();
		// The recorder wrapper is reached through three private fields in turn, starting from the
		// screen's send-voice dialog.
		Object recorder = MoreJobs.field(MoreJobs.field(MoreJobs.field(voices, "sendVoiceDialog"), "sendVoiceWrapper"), "voiceRecorderWrapper");
		// The recorder field is filled only once recording has started, so the output path isn't
		// read too early.
		Ui.waitUntil("the recording to start", () -> MoreJobs.field(recorder, "recorder") != null);
		// Robolectric's MediaRecorder writes nothing: the test writes the sound file where the app told it to
		MediaRecorder mr = MoreJobs.field(recorder, "recorder");
		File recorded = new File(shadowOf(mr).getOutputPath());
		// Writes placeholder bytes to the path the app gave the recorder, so there is a file to
		// upload.
		Files.write(recorded.toPath(), "ADTS AAC sound of three seconds".getBytes());
		// Advancing the main looper by 3 s lets the recording clock reach three seconds before
		// "完成并上传".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MoreJobs.tapInPopup("完成并上传");
		MoreJobs.awaitToast("上传成功");
		GridView grid = voices.findViewById(R.id.main_more_profile_pvoice_gridview_id);
		Ui.waitUntil("the voice listed", () -> grid.getChildCount() == 1);
		// 时长约 3 秒（录音器按它的时钟计时）
		assertTrue(Ui.texts(grid).toString(), Ui.texts(grid).stream().anyMatch(t -> t.matches("[34]''")));
		synchronized(App.server().store)
		{
			assertEquals(1, me.resources.size());
			// Type 1 marks the uploaded resource as a voice; the photo uploaded later is type 0.
			assertEquals(1, me.resources.get(0).type);
		}

		// 播放：本地没有这条语音时先从服务器下载再播放
		File local = new File(recorded.getParentFile(), me.resources.get(0).fileName);
		assertTrue(local.delete());
		grid.getChildAt(0).findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL).performClick();
		// The adapter's playing-item field is set only once playback has begun, after the
		// download.
		Ui.waitUntil("the voice downloaded and playing", () -> local.exists()
				&& MoreJobs.field(grid.getAdapter(), "_currentVoicePlayingCME") != null);

		// 删除：确认后从列表和服务器上去掉
		grid.getChildAt(0).findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL).performClick();
		// "是" confirms the delete in the popup window.
		MoreJobs.tapInPopup("是");
		Ui.waitUntil("the voice deleted", () -> grid.getAdapter().getCount() == 0);
		synchronized(App.server().store)
		{
			assertTrue(me.resources.isEmpty());
		}
		// Closes the voice screen so the profile is back on top for the photo part.
		voices.finish();

		// 个人相册：“上传”从系统相册选一张照片，上传后出现在相册中，点开查看
		MoreJobs.tap(profile, "个人相册");
		PhotosViewActivity photos = Ui.follow(profile, PhotosViewActivity.class);
		photos.getCustomeTitleBar().getRightGeneralButton().performClick();
		Intent choose = Ui.nextStarted(photos);
		assertEquals(Intent.ACTION_CHOOSER, choose.getAction());
		File png = File.createTempFile("photo", ".png");
		// A 640x480 PNG; its width is checked once the photo is displayed.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
		// Hands the chooser's result back as if a picture had been picked, with the file as its
		// data.
		shadowOf(photos).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		MoreJobs.awaitToast("照片上传成功");
		GridView photoGrid = photos.findViewById(R.id.screens_photos_view_gridView);
		Ui.waitUntil("the photo listed", () -> photoGrid.getAdapter().getCount() == 1);
		synchronized(App.server().store)
		{
			// After the voice was deleted, index 0 is the new photo, and type 0 marks it as a
			// photo.
			assertEquals(0, me.resources.get(0).type);
		}
		// 本机的照片文件删掉：查看时从服务器取
		for(File f : new File(UploadPhotoHelper.getSendPhotoSavedDirHasSlash(photos)).listFiles())
			assertTrue(f.delete());
		// The row view comes straight from the adapter, so the click does not depend on the grid
		// having laid out its children.
		photoGrid.performItemClick(photoGrid.getAdapter().getView(0, null, photoGrid), 0, 0);
		ViewPhotoActivity view = Ui.follow(photos, ViewPhotoActivity.class);
		assertTrue(Ui.texts(view).toString(), Ui.texts(view).contains("查看次数：0"));
		assertEquals(View.VISIBLE, view.getCustomeTitleBar().getRightGeneralButton().getVisibility());
		ImageView image = view.findViewById(R.id.screens_view_photo_imageView);
		// A bitmap 640 wide shows that the full downloaded photo is displayed.
		Ui.waitUntil("the photo shown", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth() == 640);
	}
}
