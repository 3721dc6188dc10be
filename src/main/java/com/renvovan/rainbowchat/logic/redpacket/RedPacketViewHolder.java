/*
 * Binds the red-packet dialog's close button, blessing text and open button, and forwards their
 * clicks to an optional listener. The open button spins with an endless rotation while an open is
 * in progress. That running animation also serves as the busy flag that blocks repeat taps. Both
 * setData and the close tap clear it, so a dialog that is shown again starts with an idle button.
 */
package com.renvovan.rainbowchat.logic.redpacket;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;

/**
 * 领红包对话框（布局 dialog_red_packet）的界面持有者：显示红包的祝福语，
 * 点“关闭”回调 onCloseClick，点“开”时按钮开始旋转并回调 onOpenClick。
 * <p>
 * 布局中需要的控件id：model_redpacket_close（关闭）、model_redpacket_desc（TextView，祝福语）、
 * model_redpacket_open（开）。
 */
public class RedPacketViewHolder
{
	private final Context context;
	private final View viewClose;
	private final TextView viewDesc;
	private final View viewOpen;

	/**
	 * Null until set, and each click checks for null, so with no listener a click only changes the
	 * animation.
	 */
	private OnRedPacketDialogClickListener onRedPacketDialogClickListener = null;

	public RedPacketViewHolder(Context context, View view)
	{
		this.context = context;
		this.viewClose = view.findViewById(R.id.model_redpacket_close);
		this.viewDesc = view.findViewById(R.id.model_redpacket_desc);
		this.viewOpen = view.findViewById(R.id.model_redpacket_open);

		this.viewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Clears the spin before notifying so the open button is idle again if the dialog
				// is reused.
				stopAnim();
				if(onRedPacketDialogClickListener != null)
					onRedPacketDialogClickListener.onCloseClick();
			}
		});
		this.viewOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// 正在开红包中：不重复提交
				if(viewOpen.getAnimation() != null)
					return;
				startAnim();
				if(onRedPacketDialogClickListener != null)
					onRedPacketDialogClickListener.onOpenClick();
			}
		});
	}

	/**
	 * 显示红包数据（每次打开对话框前调用）。
	 */
	public void setData(RedPacketBean bean)
	{
		stopAnim();
		String desc = bean == null ? null : bean.getDesc();
		// A null bean, a null description or an empty one all fall back to the default blessing
		// string.
		viewDesc.setText(desc == null || desc.length() == 0 ? context.getString(R.string.model_redpacket_default_desc) : desc);
	}

	public void setOnRedPacketDialogClickListener(OnRedPacketDialogClickListener listener)
	{
		this.onRedPacketDialogClickListener = listener;
	}

	private void startAnim()
	{
		// One full turn around the button's own centre (0.5 of its width and height), 800 ms per
		// turn at constant speed, repeating until clearAnimation is called.
		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(800);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		viewOpen.startAnimation(anim);
	}

	private void stopAnim()
	{
		viewOpen.clearAnimation();
	}
}
