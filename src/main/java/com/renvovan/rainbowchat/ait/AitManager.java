/*
 * Tracks @mentions in a group chat input box. The chat screen passes its text-watcher callbacks
 * and activity results to this class. onTextChanged shifts or forgets the recorded mention
 * segments, and notes a newly typed '@' or a backspace inside a segment. afterTextChanged acts on
 * those notes: it deletes the rest of the segment or opens the member selector. onActivityResult
 * inserts the chosen nicknames. Edits go through AitTextChangeListener while ignoreTextChange is
 * set, so any watcher calls raised during them are skipped.
 */
package com.renvovan.rainbowchat.ait;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.sns_group.GroupAitSelectorActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 群聊输入框的@功能。
 * <p>
 * 群聊界面把输入框的文本变化（TextWatcher的三个回调）和onActivityResult转交给本类：
 * <ul>
 *     <li>输入了一个“@”时打开群成员选择界面（GroupAitSelectorActivity）；</li>
 *     <li>选好成员后，在“@”之后插入“昵称 ”（多个成员时为“昵称1 @昵称2 ”），
 *     接收方据“@昵称 ”判断消息是否@了自己；</li>
 *     <li>删除已插入的“@昵称 ”中的任一字符时，整段一起删除。</li>
 * </ul>
 * 对输入框的修改通过 {@link AitTextChangeListener} 由群聊界面完成。
 */
public class AitManager
{
	private Context context = null;
	private AitTextChangeListener listener = null;
	private GroupEntity groupEntity = null;

	/** 输入框中已插入的@文本段（按在文本中的先后） */
	private ArrayList<AitSegment> segments = new ArrayList<AitSegment>();
	/** 本类自己修改输入框时为true，此时的文本变化不作处理 */
	private boolean ignoreTextChange = false;
	/** 刚输入的“@”之后的位置（-1表示没有待处理的@） */
	private int pendingAitPosition = -1;
	/** 已打开成员选择界面的那个“@”之后的位置（-1表示没有在选择中） */
	private int selectingAitPosition = -1;
	/** 删除了@文本段中的字符后，待删除的这一段 */
	private AitSegment pendingDeleteSegment = null;

	/**
	 * 一段已插入的@文本：“@昵称 ”。
	 */
	private static class AitSegment
	{
		String uid;
		int start;
		int length;

		AitSegment(String uid, int start, int length)
		{
			this.uid = uid;
			this.start = start;
			this.length = length;
		}
	}

	public AitManager(Context context)
	{
		this.context = context;
	}

	public void setTextChangeListener(AitTextChangeListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 设置当前群（打开成员选择界面时需要群id和是否群主；世界频道没有成员选择）。
	 */
	public void setGroupEntity(GroupEntity groupEntity)
	{
		this.groupEntity = groupEntity;
	}

	/**
	 * 清空全部@状态（如消息发出后、界面销毁时）。
	 */
	public void reset()
	{
		segments.clear();
		pendingAitPosition = -1;
		selectingAitPosition = -1;
		pendingDeleteSegment = null;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(ignoreTextChange)
			return;

		// 删除：before个字符从start处被删除
		if(before > 0)
		{
			// Only a one-character backspace inside a segment schedules deletion of the whole
			// segment, and only the first such segment is kept; a wider delete or a replacement
			// just forgets every segment it touches.
			AitSegment hit = null;
			Iterator<AitSegment> it = segments.iterator();
			while(it.hasNext())
			{
				AitSegment seg = it.next();
				int segEnd = seg.start + seg.length;
				// Example: a segment at 3 with length 5 covers 3..7; deleting index 1 moves it to
				// 2, while backspacing index 5 lands in the else-if and removes it.
				if(start + before <= seg.start)
				{
					// 删除发生在此段之前：此段前移
					seg.start -= before;
				}
				else if(start < segEnd)
				{
					// 删除触及了此段：此段不再是完整的@文本
					it.remove();
					// 只删了此段中的一个字符（退格）时，整段随后一并删除
					if(before == 1 && count == 0 && hit == null)
						hit = seg;
				}
			}
			pendingDeleteSegment = hit;
		}

		// 插入：count个字符插入到start处
		if(count > 0)
		{
			Iterator<AitSegment> it = segments.iterator();
			while(it.hasNext())
			{
				AitSegment seg = it.next();
				// Inserting exactly at a segment's '@' pushes the segment right instead of
				// breaking it; only an insert strictly inside the segment drops it.
				if(start <= seg.start)
					seg.start += count;
				else if(start < seg.start + seg.length)
					// 插入到了此段中间：此段不再是完整的@文本
					it.remove();
			}
			// 只输入了一个“@”
			if(count == 1 && before == 0 && s.charAt(start) == '@')
				pendingAitPosition = start + 1;
		}
	}

	public void afterTextChanged(Editable s)
	{
		if(ignoreTextChange)
			return;

		if(pendingDeleteSegment != null)
		{
			AitSegment seg = pendingDeleteSegment;
			pendingDeleteSegment = null;
			// The remaining length - 1 characters must still fit in the text; with no listener the
			// segment is already forgotten and its leftover text stays.
			if(listener != null && seg.start + seg.length - 1 <= s.length())
			{
				// 删除的段之后的各段要前移
				for(AitSegment other : segments)
				{
					// Segments after the deleted one were already moved left by 1 in
					// onTextChanged; this moves them the other length - 1, e.g. 4 more for "@Ann
					// ".
					if(other.start > seg.start)
						other.start -= (seg.length - 1);
				}
				ignoreTextChange = true;
				try
				{
					listener.onTextDelete(seg.start, seg.length);
				}
				finally
				{
					ignoreTextChange = false;
				}
			}
		}

		if(pendingAitPosition >= 0)
		{
			// The pending '@' is consumed only after the edit has finished; selectingAitPosition
			// is cleared again when no selector can be opened, e.g. in the world channel or
			// without an Activity context.
			selectingAitPosition = pendingAitPosition;
			pendingAitPosition = -1;
			if(groupEntity != null && groupEntity.getG_id() != null && !GroupEntity.isWorldChat(groupEntity.getG_id())
					&& context instanceof Activity)
			{
				UserElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
				boolean isOwner = (localUser != null && localUser.getUser_uid().equals(groupEntity.getG_owner_user_uid()));
				GroupAitSelectorActivity.start(context, GroupAitSelectorActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS
						, groupEntity.getG_id(), isOwner);
			}
			else
				selectingAitPosition = -1;
		}
	}

	/**
	 * 处理群成员选择界面的返回：在“@”之后插入所选成员的昵称。
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode != GroupAitSelectorActivity.REQUEST_CODE)
			return;

		// The recorded position is cleared even when the selection is cancelled, so a later result
		// cannot reuse it.
		int position = selectingAitPosition;
		selectingAitPosition = -1;
		if(resultCode != Activity.RESULT_OK || data == null || position < 0 || listener == null)
			return;

		ArrayList<ArrayList> selected = (ArrayList<ArrayList>) data.getSerializableExtra(GroupAitSelectorActivity.RESULT_DATA_LIST);
		if(selected == null || selected.isEmpty())
			return;

		// 第一个成员紧接已输入的“@”，其后的成员各自带“@”
		StringBuilder content = new StringBuilder();
		ArrayList<AitSegment> added = new ArrayList<AitSegment>();
		// Example: '@' at 3 gives position 4; picking Ann then Bo inserts "Ann @Bo " at 4 and
		// records segments (3, 5) and (8, 4).
		int segStart = position - 1;
		for(int i = 0; i < selected.size(); i++)
		{
			ArrayList member = selected.get(i);
			if(member == null || member.size() < 2)
				continue;
			String uid = String.valueOf(member.get(0));
			String nick = String.valueOf(member.get(1));
			String text = (content.length() == 0 ? "" : "@") + nick + " ";
			content.append(text);
			// 每段都从“@”开始
			int len = nick.length() + 2;
			added.add(new AitSegment(uid, segStart, len));
			segStart += len;
		}
		if(content.length() == 0)
			return;

		// 插入位置之后的各段要后移
		for(AitSegment seg : segments)
		{
			// Segments at or after the insertion point move right by the whole inserted length.
			if(seg.start >= position)
				seg.start += content.length();
		}
		ignoreTextChange = true;
		try
		{
			listener.onTextAdd(content.toString(), position, content.length());
		}
		finally
		{
			ignoreTextChange = false;
		}
		segments.addAll(added);
	}
}
