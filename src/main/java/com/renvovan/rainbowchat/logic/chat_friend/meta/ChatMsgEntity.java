/*
 * Holds one chat message for the UI and for Android Parcel passing: the sender name, a timestamp,
 * a text payload, an integer message type, a protocol fingerprint, group-chat sender fields and
 * the send statuses. Static factories build outgoing entities with the sender name "我", the
 * current time from ToolKits.getTimeStamp() and a fingerprint chained on through
 * setFingerPrintOfProtocal. Incoming factories take the sender name and an optional timestamp
 * instead. File and short-video messages keep a Gson-serialized FileMeta as their text, which
 * getTextObject parses back, while other types hand back the raw string. writeToParcel and the
 * Parcel constructor must handle the same eleven fields in the same order, and the download status
 * object is never parceled.
 */
package com.renvovan.rainbowchat.logic.chat_friend.meta;

import android.os.Parcel;
import android.os.Parcelable;

import com.selsatec.epc.common.util.RestHashMap;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * <br>功能描述：聊天消息模型.
 */
public class ChatMsgEntity implements Parcelable
{
    //实现Parcelable接口，为了可以方便传递此实体
    public static final Parcelable.Creator<ChatMsgEntity> CREATOR = new Creator<ChatMsgEntity>()
    {
        @Override
        public ChatMsgEntity[] newArray(int size)
        {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects;
            // no entities are created here.
            return new ChatMsgEntity[size];
        }

        @Override
        public ChatMsgEntity createFromParcel(Parcel in)
        {
            // Reading is delegated to the protected Parcel constructor, which has to mirror
            // writeToParcel field for field.
            return new ChatMsgEntity(in);
        }
    };

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the Parcel, so the contents flag stays 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here is the wire order: the Parcel constructor reads exactly these eleven
        // values in this sequence, so inserting, removing or reordering one shifts every later
        // read. downloadStatus is not written, so an entity rebuilt from a Parcel starts with a
        // fresh NONE status and progress 0.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeInt(msgType);
        dest.writeString(fingerPrintOfProtocal);
        dest.writeString(uidForBBSCome);
        dest.writeString(userAvatarFileNameForBBSCome);
        dest.writeInt(sendStatus);
        dest.writeInt(sendStatusSecondary);
        dest.writeInt(sendStatusSecondaryProgress);

        // TODO: when add a new parameter, please remember modify this
    }

    /**
     * Defaults to 0 and changes only through setId; it is the first value written to the Parcel.
     */
    private long id;
    /**
     * Display sender name: outgoing factories set it to "我", and incoming factories set it to the
     * sender name they are given.
     */
    private String name;
    /**
     * Time as a long. Incoming factories substitute ToolKits.getTimeStamp() when the value they
     * are given is zero or negative.
     */
    private long date;
    /**
     * The meaning depends on msgType: a local path for images and voice, Gson FileMeta JSON for
     * file and short-video messages, and a caller-supplied string for the other types.
     */
    private String text;
    //消息类型，默认是0表示自已发出的
    private int msgType = MsgType.toText;
    // 消息唯一指纹码（用于消息的应答包中的服务端消息指纹，与之比较后即可以确定此应答包是对应的哪条消息发出的应答）
    private String fingerPrintOfProtocal = null;

    /**
     * 此属性专供群聊时使用。
     * <p>
     * 此字段在群聊时保存的是所发出此条消息的用户名。<br>
     * 与 用户自已发出的消息（用户ID即为自已的user_uid）、别的旁聊者发出的消息（用户ID即为别的旁聊者的user_uid）均不同。<br>
     */
    private String uidForBBSCome = null;
    /**
     * 此属性专供群聊时使用：用于时时从本地sqlite读取到此用户的最近头像文件名字.
     * <br>
     * 此字段保存的是uidForBBSCome对应的用户的头像文件名字（注意：此字段存进sqlite后在任意时候都获取不到的，仅在本类中使用，有效期仅在一次会话级别的生命周期内）。
     */
    private String userAvatarFileNameForBBSCome;

    //消息最终发送状态
    private int sendStatus = SendStatus.sending;

    //次级发送状态，目前仅用于文件消息时的发送附属
    private int sendStatusSecondary = SendStatusSecondary.none;
    //次级发送状态的进度，目前仅用于文件消息时的发送附属
    private int sendStatusSecondaryProgress = 0;

    // 文件消息的下载状态（不参与Parcel序列化）
    private DownloadStatus downloadStatus = new DownloadStatus();

    /**
     * Leaves every field at its declared default: msgType toText, sendStatus sending,
     * sendStatusSecondary none, progress 0 and id 0.
     */
    public ChatMsgEntity()
    {

    }

    /**
     * Sets the sender, time, payload, type and secondary status. The id, fingerprint, group fields
     * and sendStatus keep their defaults, so every factory-built entity starts as sending.
     */
    public ChatMsgEntity(String name, long date, String text, int msgType, int sendStatusSecondary)
    {
        super();
        this.name = name;
        this.date = date;
        this.text = text;
        this.msgType = msgType;
        this.sendStatusSecondary = sendStatusSecondary;
    }

    public ChatMsgEntity(String name, long date, String text, int msgType)
    {
        // Chains to the full constructor with SendStatusSecondary.none as the secondary status.
        this(name, date, text, msgType, SendStatusSecondary.none);
    }

    //实现Parcelable字符序列化、反序列化时使用
    protected ChatMsgEntity(Parcel in)
    {
        // Reads must follow the exact order writeToParcel uses; a mismatch raises no error at this
        // point but gives later fields the wrong values.
        id = in.readLong();
        name = in.readString();
        date = in.readLong();
        text = in.readString();
        msgType = in.readInt();
        fingerPrintOfProtocal = in.readString();
        uidForBBSCome = in.readString();
        userAvatarFileNameForBBSCome = in.readString();
        sendStatus = in.readInt();
        sendStatusSecondary = in.readInt();
        sendStatusSecondaryProgress = in.readInt();

        // TODO: when add a new parameter, please remember modify this
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getDate()
    {
        return date;
    }

    public String getDateHuman()
    {
        // Converts the stored long through OfflineMsgDTO.getDateTime, then formats it with
        // OfflineMsgDTO's short automatic format, passing true as its flag.
        return OfflineMsgDTO.getTimeStringAutoShort2(OfflineMsgDTO.getDateTime(this.date), true);
    }

    public String getDateSelection()
    {
        // Formats the same converted time with the pattern yyyy/M, so the result carries only the
        // year and the month.
        return OfflineMsgDTO.getTimeString(OfflineMsgDTO.getDateTime(this.date), "yyyy/M");
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    /**
     * 取消息的文本/字符串内容，这可能反序列化后的文本内容，也可能是原始的JSON字串.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns a FileMeta for the file and short-video types and the plain string for every other
     * type, so callers must check msgType before casting the result.
     */
    public Object getTextObject()
    {
        // Both file directions parse the same FileMeta JSON that the TO_FILE and COME_FILE
        // factories write.
        if (msgType == MsgType.toFile || msgType == MsgType.comeFile)
        {
            try
            {
                // This branch catches only Gson's JsonIOException and JsonSyntaxException and then
                // returns null; any other exception from parsing reaches the caller.
                return FileMeta.fromJSON(this.getText());
            } catch (JsonIOException | JsonSyntaxException jioe)
            {
                return null;
            }
        } else if (msgType == MsgType.toShortVideo || msgType == MsgType.comeShortVideo)
        {
            try
            {
                // The short-video branch catches every Exception, prints its stack trace and
                // returns null, so a malformed payload here never throws to the caller.
                return FileMeta.fromJSON(this.getText());
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        } else
        {
            // Text, image, voice, gift, location, system and every remaining type return the
            // stored string unchanged, including null.
            return getText();
        }
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getMsgType()
    {
        return msgType;
    }

    public void setMsgType(int msgType)
    {
        this.msgType = msgType;
    }

    public String getFingerPrintOfProtocal()
    {
        return fingerPrintOfProtocal;
    }

    /**
     * Returns this so that each factory can chain it onto the constructor in a single expression.
     */
    public ChatMsgEntity setFingerPrintOfProtocal(String fingerPrintOfProtocal)
    {
        this.fingerPrintOfProtocal = fingerPrintOfProtocal;
        return this;
    }

    public int getSendStatus()
    {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus)
    {
        this.sendStatus = sendStatus;
    }

    public int getSendStatusSecondary()
    {
        return sendStatusSecondary;
    }

    public void setSendStatusSecondary(int sendStatusSecondary)
    {
        this.sendStatusSecondary = sendStatusSecondary;
    }

    /**
     * Returns the field's own instance, so status and progress set on the result change this
     * entity directly.
     */
    public DownloadStatus getDownloadStatus()
    {
        return downloadStatus;
    }

    public int getSendStatusSecondaryProgress()
    {
        return sendStatusSecondaryProgress;
    }

    public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
    {
        this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
    }

    public String getUidForBBSCome()
    {
        return uidForBBSCome;
    }

    public void setUidForBBSCome(String uidForBBSCome)
    {
        this.uidForBBSCome = uidForBBSCome;
    }

    public String getUserAvatarFileNameForBBSCome()
    {
        return userAvatarFileNameForBBSCome;
    }

    public void setUserAvatarFileNameForBBSCome(String userAvatarFileNameForBBSCome)
    {
        this.userAvatarFileNameForBBSCome = userAvatarFileNameForBBSCome;
    }

    public boolean isOutgoing()
    {
        // True for the fifteen to-types listed, toGiftForGet included. systemText and every
        // come-type return false, so a new outgoing type reads as incoming until it is added here.
        return (msgType == MsgType.toText || msgType == MsgType.toFile || msgType == MsgType.toBusinessCardForSend || msgType == MsgType.toGiftForSend || msgType == MsgType.toGiftForGet || msgType == MsgType.toImage || msgType == MsgType.toVoice || msgType == MsgType.toShortVideo || msgType == MsgType.toRedPacketForSend || msgType == MsgType.toLocationForSend || msgType == MsgType.toExpression || msgType == MsgType.toRecall || msgType == MsgType.toBurnReading || msgType == MsgType.toAudio || msgType == MsgType.toVideo);
    }

    /**
     * An inner, non-static class that holds only the integer codes 0 to 4.
     */
    public class FindHistoryStyle
    {
        public static final int TEXT = 0;
        public static final int FILE = 1;
        public static final int IMAGE_AND_VIDEO = 2;
        public static final int TRANSACTION = 3;
        public static final int LINK = 4;
    }

    /**
     * 消息类型常量定义。
     */
    public static class MsgType
    {
        /**
         * 发出的文本消息.
         */
        public static final int toText = 0;
        /**
         * 收到的文本消息.
         */
        public static final int comeText = 2;

        /**
         * 发出的图片消息.
         */
        public static final int toImage = 4;
        /**
         * 收到的图片消息.
         */
        public static final int comeImage = 5;

        /**
         * 发出的语音消息（给对方播放出来就可以了，不需要像图片一样需要预先保存一个在手机存储中， 所以特意定义了此消息类型 ，
         * 该消息类型不需要做应答时的“已读”反馈）.
         */
        public static final int toVoice = 6;
        /**
         * 收到的语音消息（给对方播放出来就可以了，不需要像图片一样需要预先保存一个在手机存储中， 所以特意定义了此消息类型 ，
         * 该消息类型不需要做应答时的“已读”反馈）.
         */
        public static final int comeVoice = 7;

        /**
         * 拥有礼物的会员发出的礼物消息（可存储了sqlite表中，方便下次登陆时显示历史聊天记录）.
         */
        public static final int toGiftForSend = 8;
        /**
         * 拥有礼物的会员收到的礼物消息（可存储了sqlite表中，方便下次登陆时显示历史聊天记录）.
         */
        public static final int comeGiftForSend = 9;
        /**
         * 从礼物排名中领取收获收益的会员发出的礼物消息（可存储了sqlite表中，方便下次登陆时显示历史聊天记录）.
         */
        public static final int toGiftForGet = 10;
        /**
         * 从礼物排名中领取收获收益的会员收到的礼物消息（可存储了sqlite表中，方便下次登陆时显示历史聊天记录）.
         */
        public static final int comeGiftForGet = 11;

        /**
         * 发出的文件消息.
         */
        public static final int toFile = 12;
        /**
         * 收到的文件消息.
         */
        public static final int comeFile = 13;

        /**
         * system message is noy user message.
         */
        public static final int systemText = 14;

        /**
         * 发出的短视频消息(给对方播放出来就可以了，不需要需要预先保存一个在手机存储中，
         * 所以特意定义了此消息类型，该消息类型不需要做应答时的“已读”反馈）.
         */
        public static final int toShortVideo = 15;
        /**
         * 收到的短视频消息(给对方播放出来就可以了，不需要需要预先保存一个在手机存储中，
         * 所以特意定义了此消息类型，该消息类型不需要做应答时的“已读”反馈）.
         */
        public static final int comeShortVideo = 16;

        /**
         * 发出的发红包消息.
         */
        public static final int toRedPacketForSend = 17;

        /**
         * 接收的红包领取消息.
         */
        public static final int comeRedPacket = 18;

        /**
         * 发出的位置信息消息.
         */
        public static final int toLocationForSend = 19;

        /**
         * 收到的位置信息消息.
         */
        public static final int comeLocation = 20;

        /**
         * 发出的信任友信息消息.
         */
        public static final int toBusinessCardForSend = 21;

        /**
         * 收到的信任友信息消息.
         */
        public static final int comeBusinessCard = 22;

        /**
         * 发出的聊天表情消息.
         */
        public static final int toExpression = 23;

        /**
         * 收到的聊天表情消息.
         */
        public static final int comeExpression = 24;

        /**
         * 发出的消息撤回消息
         */
        public static final int toRecall = 26;

        /**
         * 来自对方撤回了消息，同步到你手机上的消息
         */
        public static final int comeRecall = 25;

        /**
         * 发出的语音消息给对方播放，用来代表多媒体语音消息，不需要像图片一样需要预先保存一个在手机存储中
         */
        public static final int toAudio = 28;

        /**
         * 收到的多媒体语音消息
         */
        public static final int comeAudio = 27;

        /**
         * 发出的多媒体短视频消息
         */
        public static final int toVideo = 30;
        /**
         * 收到的多媒体短视频消息
         */
        public static final int comeVideo = 29;

        /**
         * 收到的阅后即焚读取消息
         */
        public static final int comeBurnReading = 31;
        /**
         * 发出的阅后即焚读取消息
         */
        public static final int toBurnReading = 32;
    }

    /**
     * 消息发送（最终）状态常量定义。
     */
    public interface SendStatus
    {
        /**
         * 消息（已在）发送中.
         */
        int sending = 0;

        /**
         * 消息发送失败.
         */
        int sendFaild = 2;

        /**
         * 消息已被接收。此状态仅代表消息已被对方设备接收（对方设备可能不在线，消息已被服务端存储而已），但对方对应用层应用并没有即时被看到.
         */
        int beReceived = 1;

        /**
         * 消息已被接收并且对象用户已成功收到/看到（包括消息通信协议层及应用层）。要知道，有一些消息是单向发即可的（比如语音消息），
         * 那么对于这些消息一旦消息服务端返回“接收成功”状态，就算是已看到了。
         */
        int comReceived = 3;

        /**
         * 消息已被接收并且阅读过. 注意：本状态对用户消息是没有意义的。本状态仅用于“双端接收消息”时的第1端：A端发消息给B端，B端再将消息负载数据重新合并后发送给A端，在此时， B端发的消息（也就是重发的消息）状态将被置为本状态.
         */
        int comRead = 4;
    }

    /**
     * 消息次级发送状态常量定义。目前仅用于文件消息和视频消息发送时的次级状态。
     */
    public interface SendStatusSecondary
    {
        /**
         * 次级发送消息结果状态：未定义.
         */
        int none = 0;

        /**
         * 文件或视频消息在调http接口发送文件本身时的消息状态：待发送（此状态一般出现在没网时发文件的情况下，此时消息将加入待发送队列， 等待进一步发送）.
         */
        int pending = 1;

        /**
         * 文件或视频消息在调http接口发送文件本身时的消息状态：文件（第一步调http接口发送文件本身时）消息转发中.
         */
        int processing = 2;

        /**
         * 文件或视频消息在调http接口发送文件本身时的消息状态：文件（第一步调http接口发送文件本身时）已成功发送，等待继续进行.
         */
        int processOk = 3;

        /**
         * 文件或视频消息在调http接口发送文件本身时的消息状态：文件（第一步调http接口发送文件本身时）消息转发失败.
         */
        int processFaild = 4;
    }

    /**
     * 用来保存从接口获取下来的文件消息download状态
     */
    public static class DownloadStatus
    {
        /**
         * Download states run from 0 to 3; unlike SendStatusSecondary, there is no pending value.
         */
        public static final int NONE = 0;
        public static final int PROCESSING = 1;
        public static final int PROCESS_OK = 2;
        public static final int PROCESS_FAILD = 3;

        /**
         * download status
         *
         * @see #NONE
         * @see #PROCESSING
         * @see #PROCESS_OK
         * @see #PROCESS_FAILD
         */
        private int status = NONE;

        /**
         * No range check is made: setProgress stores whatever value it receives.
         */
        private int progress = 0;

        public int getStatus()
        {
            return status;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        public int getProgress()
        {
            return progress;
        }

        public void setProgress(int progress)
        {
            this.progress = progress;
        }

    }

    /**
     * 消息正常发出后用于更新消息次级状态（目前仅用于 文件消息、视频消息 发送时的次级状态标识）的回调接口,供UI界面使用。
     */
    public interface SendStatusSecondaryResult
    {
        /**
         * These callbacks match the processing, processOk and processFaild values of
         * SendStatusSecondary; none and pending have no callback.
         */
        void processing();

        void processOk();

        void processFaild();
    }


    public static ChatMsgEntity createChatMsgEntity_TO_TEXT(String textContent, String fingerPrintOfProtocal)
    {
        // Every outgoing factory names the sender "我", stamps the current time and leaves
        // sendStatus at sending, with id 0 until setId is called.
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), textContent, MsgType.toText).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_IMAGE(String imageLocalPath, String fingerPrintOfProtocal, boolean needConfiramSend)
    {
        // The secondary status is the inverse of the flag: needConfiramSend false gives pending
        // (1), and true gives none (0).
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), imageLocalPath, MsgType.toImage, !needConfiramSend?SendStatusSecondary.pending:SendStatusSecondary.none).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_VOICE(String voiceLocalPath, String fingerPrintOfProtocal)
    {
        // Voice always starts as pending; this factory takes no confirmation flag.
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), voiceLocalPath, MsgType.toVoice, SendStatusSecondary.pending).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_BURN(String voiceLocalPath, String fingerPrintOfProtocal)
    {
        // Uses the toBurnReading type with a pending secondary status; the path argument is stored
        // as the text unchanged.
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), voiceLocalPath, MsgType.toBurnReading, SendStatusSecondary.pending).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_GIFT$FOR$SEND(String giftData, String fingerPrintOfProtocal)
    {
        // The gift, red packet, location, expression, business card, audio, video and recall
        // factories store their data string unchanged and keep the secondary status none.
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), giftData, MsgType.toGiftForSend).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_GIFT$FOR$GET(String giftData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), giftData, MsgType.toGiftForGet).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_REDPACKET$FOR$SEND(String redPacketData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), redPacketData, MsgType.toRedPacketForSend).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_LOCATION$SEND(String locationData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), locationData, MsgType.toLocationForSend).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_EXPRESSION$SEND(String locationData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), locationData, MsgType.toExpression).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_BUSINESSCARD$SEND(String locationData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), locationData, MsgType.toBusinessCardForSend).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_AUDIO(String locationData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), locationData, MsgType.toAudio).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_VIDEO(String locationData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), locationData, MsgType.toVideo).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_RECALL(String locationData, String fingerPrintOfProtocal)
    {
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), locationData, MsgType.toRecall).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_FILE(String fileName, String fileMd5, long fileSize, String dataForReal, String fingerPrintOfProtocal, boolean needConfiramSend)
    {
        // The file name, MD5, size and local data path are wrapped in a FileMeta and stored as its
        // JSON, which getTextObject later parses back.
        String msgContent = new Gson().toJson(new FileMeta(fileName, fileMd5, fileSize, dataForReal));

        // Same inversion as images: needConfiramSend false yields pending, and true yields none.
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), msgContent, MsgType.toFile, !needConfiramSend?SendStatusSecondary.pending:SendStatusSecondary.none).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

    public static ChatMsgEntity createChatMsgEntity_TO_SHORTVIDEO(String fileName, String fileMd5, long fileSize, String dataForReal, String fingerPrintOfProtocal)
    {
        // Built the same way as a file message, so getTextObject parses it through its short-video
        // branch.
        String msgContent = new Gson().toJson(new FileMeta(fileName, fileMd5, fileSize, dataForReal));

        // Short video always starts as pending, with no confirmation flag.
        return new ChatMsgEntity("我", ToolKits.getTimeStamp(), msgContent, MsgType.toShortVideo, SendStatusSecondary.pending).setFingerPrintOfProtocal(fingerPrintOfProtocal);
    }

// -------------------------------------------------------- createChatMsgEntity for COME

    public static ChatMsgEntity createChatMsgEntity_COME_TEXT(String fromUserName, String textContent)
    {
        // Passing 0 makes the three-argument overload fall back to the current time.
        return createChatMsgEntity_COME_TEXT(fromUserName, textContent, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_TEXT(String fromUserName, String textContent, long timestamp)
    {
        // A timestamp of zero or below is replaced by ToolKits.getTimeStamp(); for example, both 0
        // and -1 become the current time, while any positive value is kept as given.
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), textContent, MsgType.comeText);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_IMAGE(String fromUserName, String imageLocalPath)
    {
        return createChatMsgEntity_COME_IMAGE(fromUserName, imageLocalPath, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_IMAGE(String fromUserName, String imageLocalPath, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), imageLocalPath, MsgType.comeImage);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_VOICE(String fromUserName, String voiceLocalPath)
    {
        return createChatMsgEntity_COME_VOICE(fromUserName, voiceLocalPath, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_VOICE(String fromUserName, String voiceLocalPath, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), voiceLocalPath, MsgType.comeVoice);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$SEND(String fromUserName, String giftData)
    {
        return createChatMsgEntity_COME_GIFT$FOR$SEND(fromUserName, giftData, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$SEND(String fromUserName, String giftData, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), giftData, MsgType.comeGiftForSend);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$GET(String fromUserName, String giftData)
    {
        return createChatMsgEntity_COME_GIFT$FOR$GET(fromUserName, giftData, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$GET(String fromUserName, String giftData, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), giftData, MsgType.comeGiftForGet);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_FILE(String fromUserName, String fileName, String fileMd5, long fileSize)
    {
        // Passes 0 as the timestamp, so the five-argument overload uses the current time.
        return createChatMsgEntity_COME_FILE(fromUserName, fileName, fileMd5, fileSize, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_FILE(String fromUserName, String fileName, String fileMd5, long fileSize, long timestamp)
    {
        // The local path is the received-file directory from ReceivedFileHelper followed directly
        // by the file name; no separator is added here.
        String dataForReal = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName;
        String msgContent = new Gson().toJson(new FileMeta(fileName, fileMd5, fileSize, dataForReal));

        // Incoming files keep the secondary status none and the sendStatus sending, because only
        // the full constructor's defaults apply.
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), msgContent, MsgType.comeFile);
    }

    public static ChatMsgEntity createChatMsgEntity_COM_REDPACKET$FOR$SEND(String fromUserName, String rpactionJSONString, long timestamp)
    {
        // The red packet, location, business card, expression and recall factories store the
        // caller's JSON string as text without parsing it, and none of them has an overload
        // without a timestamp.
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), rpactionJSONString, MsgType.comeRedPacket);
    }

    public static ChatMsgEntity createChatMsgEntity_COM_LOCATION(String fromUserName, String rpactionJSONString, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), rpactionJSONString, MsgType.comeLocation);
    }

    public static ChatMsgEntity createChatMsgEntity_COM_BUSINESSCARD(String fromUserName, String rpactionJSONString, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), rpactionJSONString, MsgType.comeBusinessCard);
    }

    public static ChatMsgEntity createChatMsgEntity_COM_EXPRESSION(String fromUserName, String rpactionJSONString, long timestamp)
    {
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), rpactionJSONString, MsgType.comeExpression);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_BURN_READ(String fromUserName,int curType,String curUrl, long timestamp)
    {
        // Subtracts 10000 from curType and stores the result under key type, with curUrl under key
        // msg; for example, curType 10003 is stored as 3. Gson then serializes the map into the
        // text.
        String dataForReal = new Gson().toJson(RestHashMap.n().p("type",curType- 10000).p("msg",curUrl));
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), dataForReal, MsgType.comeBurnReading);
    }

    public static ChatMsgEntity createSystemMsgEntity_TEXT( String textContent, long timestamp)
    {
        // System messages carry an empty sender name and the type systemText, which isOutgoing
        // reports as false.
        return new ChatMsgEntity("", (timestamp<=0?ToolKits.getTimeStamp():timestamp), textContent, MsgType.systemText);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_SHORTVIDEO(String fromUserName, String fileName, String fileMd5, long fileSize)
    {
        // Passes 0 as the timestamp, so the five-argument overload uses the current time.
        return createChatMsgEntity_COME_SHORTVIDEO(fromUserName, fileName, fileMd5, fileSize, 0);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_SHORTVIDEO(String fromUserName, String fileName, String fileMd5, long fileSize, long timestamp)
    {
        // Same path rule as incoming files, but with the short-video directory from
        // ReceivedShortVideoHelper.
        String dataForReal = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + fileName;
        // The FileMeta JSON is built inline, so getTextObject can parse it back through its
        // short-video branch.
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp)
                , new Gson().toJson(new FileMeta(fileName, fileMd5, fileSize, dataForReal)), MsgType.comeShortVideo);
    }

    public static ChatMsgEntity createChatMsgEntity_COME_Recall(String fromUserName, String rpactionJSONString, long timestamp)
    {
        // Stores the payload with type comeRecall (25), which, like the other come-types,
        // isOutgoing reports as false.
        return new ChatMsgEntity(fromUserName, (timestamp<=0?ToolKits.getTimeStamp():timestamp), rpactionJSONString, MsgType.comeRecall);
    }

}
