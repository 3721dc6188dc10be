/*
 * Indexes one scene folder on storage so chat screens can look up its background images, face
 * image sets, sound files and canned replies by name. The folder is `ROOT_PATH`, then the my-scene
 * or friend-scene subfolder, then the scene name. `loadDatas` empties the four collections, scans
 * the folder's subdirectories and the replies file, then sets `hasLoaded`. The map getters and
 * lookups read only those collections, so they find nothing until `loadDatas` has run.
 * `getFaceAudio` is the exception: it scans the disk on every call instead.
 */
package com.renvovan.rainbowchat.logic.chat_friend.meta;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selsatec.android.BitmapHelper;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.MapNoHash;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 场景数据结构对象.
 */
public class SenceMeta {
    /**
     * Log tag used when the replies file cannot be read or split.
     */
    private static final String TAG = "SenceMeta";

    /**
     * Combined with the constants below, a face folder path looks like
     * "/sdcard/missu/sences/my_sences/<scene>/faces/<face>/".
     */
    public static final String ROOT_PATH = "/sdcard/missu/";
    public static final String $FRIEND_SENCE_PATH = "sences/friend_sences/";
    public static final String $MY_SENCE_PATH = "sences/my_sences/";
    public static final String TEMP_PATH = "/sdcard/missu/temp/";
    public static final String SENCE_BACKGROUNDS_DIR = "backgrounds/";
    public static final String SENCE_FACES_DIR = "faces/";
    public static final String SENCE_SOUNDS_DIR = "sounds/";
    /**
     * Entries in this file are separated by "@@@", as split in loadDatas.
     */
    public static final String SENCE_REPLIES_FILE = "replies.txt";

    /** 约定声音文件的文件名，只要本格式的即认为是声音文件哦 */
    public static final String SENCE_FACE_AUDIO_NAME = "audio";

    // 该场景下的背景图片文件key-val对（key值为不带后缀的图片文件名）
    private MapNoHash<String, File> backgroundsMap = new MapNoHash<String,File>();
    // 该场景下的表情图片文件key-val对（key值为表情文件夹名称）
    private MapNoHash<String, ArrayList<File>> facesMap = new MapNoHash<String,ArrayList<File>>();
    // 该场景下的声音文件key-val对（key值为不带后缀的声音文件名）
    private MapNoHash<String, File> soundsMap = new MapNoHash<String, File>();
    // 该场景下的回复语句列表
    private ArrayList<String> repliesArray = new ArrayList<String>();


    /**
     * 构造方法.
     *
     * @param senceName 场景名称
     * @param isMySence true表示本场景文件是本人制造、false则表示本场景的制造人是别人
     */
    public SenceMeta(String senceName, boolean isMySence) {
        // Only stores the name and the owner flag; no disk access happens here, so every
        // collection stays empty until loadDatas is called.
        this.senceName = senceName;
        this.myselfScence = isMySence;
    }

    /** 当前场景名称，即本场景文件夹的名称 */
    private String senceName = null;
    /** 是否已经加载过一次场景文件 */
    private boolean hasLoaded = false;
    /** 该对象是否表示的是自己的场景（包含app初始化默认场景和在sdcard中新增保存的场景结构对象），否则表示的是friend的场景 */
    private boolean myselfScence = true;

    /**
     * true gives "/sdcard/missu/sences/my_sences/" and false gives
     * "/sdcard/missu/sences/friend_sences/"; the scene name is appended by callers.
     */
    public static String getSenceAbsolutePath(boolean myselfScence) {
        return ROOT_PATH+(myselfScence? $MY_SENCE_PATH: $FRIEND_SENCE_PATH);
    }

    /**
     * 取得对应面部图文件中的语音文件.
     *
     * @param senceName 场景名称（其实就是场景文件夹名称）
     * @param myselfScence true表示是本人场景
     * @param faceName 面部图文件名
     * @return null表示指定名称面部图中不存在音频文件
     */
    public static File getFaceAudio(String senceName, boolean myselfScence, String faceName) {
        // For example, scene "x" and face "smile" give "<scene root>x/faces/smile/"; the trailing
        // slash marks it as the face's own folder.
        String facesp = getSenceAbsolutePath(myselfScence) + senceName + "/"+SENCE_FACES_DIR + faceName+"/";

        File facef = new File(facesp);
        if(facef.exists()) {
            File[] fs = facef.listFiles();
            // The first entry whose name without extension is "audio" wins, so "audio.amr" or
            // "audio.mp3" both match; the listFiles order decides between several.
            for(File ff : fs) {
                // 将文件名去掉后缀后与本格式声音文件的文件名匹配，以简单判断这玩意是不是声音文件
                if(FileHelper.getFileNameWithoutExt(ff.getName()).equals(SENCE_FACE_AUDIO_NAME)) {
                    return ff;
                }
            }
        }
        // Reached when the face folder does not exist or holds no audio-named file.
        return null;
    }

    /**
     * 本方法用于根据各自的file目录文件名约定规则，将所有内容加入到本类的成员变量供后期使用哦.
     *
     * @return 本对象
     */
    public SenceMeta loadDatas() {
        // Clearing first makes a reload reflect the current disk contents and leaves hasLoaded
        // false until the whole scan finishes.
        clearAll();

        // 载入所有背景图片
        System.out.println("@@@@@@@@@@@@this.getSubBackgroundsAbsolutePath()="+getBackgroundsAbsolutePath());
        File backgroundsDir = new File(getBackgroundsAbsolutePath());
        System.out.println("111111111111111111backgroundsDir.exists()?"+backgroundsDir.exists());
        if(backgroundsDir.exists()) {
            File[] fs = backgroundsDir.listFiles();
            // 以文件名升序排序
            Arrays.sort(fs, new ToolKits.FileNameComparator());
            for(File f : fs) {
                System.out.println("111111111111111111f ?"+f.getAbsolutePath());
                // The key drops the extension, e.g. "bg01.jpg" is stored under "bg01", which is
                // the name getBackground expects.
                backgroundsMap.put(FileHelper.getFileNameWithoutExt(f.getName()), f);
            }
        }

        // 载入表情小图
        File facesDir = new File(getFacesAbsolutePath());
        System.out.println("2222222222222222222facesDir.exists()?"+facesDir.exists());
        if(facesDir.exists()) {
            // Each child of faces/ is treated as one face, and its folder name becomes the
            // facesMap key.
            File[] faceDirs = facesDir.listFiles();

            System.out.println("faceDirsYYYYYYYYYYYYYYYYYY前="+Arrays.toString(faceDirs));
            // 以文件名升序排序
            Arrays.sort(faceDirs, new ToolKits.FileNameComparator());
            System.out.println("faceDirsYYYYYYYYYYYYYYYYYY后="+Arrays.toString(faceDirs));

            for(File faceDir : faceDirs) {
                System.out.println("2222222222222222222faceDir?"+faceDir.getAbsolutePath());

                ArrayList<File> facesArray = new ArrayList<File>();

                File[] sortedFaceFiles = faceDir.listFiles();
                // listFiles returns null for entries that are not directories, so stray plain
                // files directly in faces/ are skipped.
                if(sortedFaceFiles == null) {
                    continue;
                }

                // These files are not sorted, so the list follows the listFiles order;
                // getScenseFirstPicOfFace shows index 0 of it.
                for(File f : sortedFaceFiles) {
                    // 剔除音频文件
                    if(!FileHelper.getFileNameWithoutExt(f.getName()).equals(SENCE_FACE_AUDIO_NAME)) {
                        facesArray.add(f);
                    }
                }
                // A face folder holding only an audio file is still stored, with an empty list.
                facesMap.put(faceDir.getName(), facesArray);
            }
        }

        // 声音效果
        File soundsDir = new File(getSoundsAbsolutePath());
        System.out.println("33333333333333333333soundsDir.exists()?"+soundsDir.exists());
        if(soundsDir.exists()) {
            File[] fs = soundsDir.listFiles();
            // 以文件名升序排序
            Arrays.sort(fs, new ToolKits.FileNameComparator());
            for(File f : fs) {
                System.out.println("33333333333333333333f?"+f.getAbsolutePath());
                // Same key rule as backgrounds: the file name without its extension, which
                // getSound looks up.
                soundsMap.put(FileHelper.getFileNameWithoutExt(f.getName()), f);
            }
        }

        // 预置回复语句
        File repliesFile = new File(getRepliesAbsolutePath());
        System.out.println("44444444444444444444444repliesFile.exists()?"+repliesFile.exists());
        if(repliesFile.exists()) {
            try {
                String repliesOriginalText = FileHelper.readStringFromFile(repliesFile);
                System.out.println("44444444444444444444444repliesOriginalText?"+repliesOriginalText);
                if(repliesOriginalText != null) {
                    // For example, the text "Hi@@@Bye" yields the two replies "Hi" and "Bye".
                    String[] repliesStrs = CommonUtils.splitStringByChar(repliesOriginalText, "@@@");
                    System.out.println("Arrays.toString(repliesStrs)="+Arrays.toString(repliesStrs));
                    if(repliesStrs != null) {
                        for(String r : repliesStrs) {
                            repliesArray.add(r);
                        }
                    }
                }
            } catch (Exception e) {
                // A read or split failure only logs a warning; the remaining data stays loaded and
                // hasLoaded is still set true.
                Log.w(TAG, "解析回复时出错了，"+e.getMessage());
            }
        }

        // 标识为加载过原始数据了
        hasLoaded = true;

        // Returning this allows chaining, e.g. new SenceMeta(name, true).loadDatas().
        return this;
    }

    /**
     * Also called by loadDatas before each scan.
     */
    public void clearAll() {
        backgroundsMap.clear();
        facesMap.clear();
        soundsMap.clear();
        repliesArray.clear();

        hasLoaded = false;
    }

    public boolean isHasLoaded() {
        return hasLoaded;
    }

    /**
     * Returns the internal map itself, so changes made by a caller alter this object's state.
     */
    public MapNoHash<String, File> getBackgroundsMap() {
        return backgroundsMap;
    }

    public MapNoHash<String, ArrayList<File>> getFacesMap() {
        return facesMap;
    }

    public MapNoHash<String, File> getSoundsMap() {
        return soundsMap;
    }

    public ArrayList<String> getRepliesArray() {
        return repliesArray;
    }

    /**
     * The key is the background file name without its extension.
     */
    public File getBackground(String backgroundName) {
        return backgroundsMap.get(backgroundName);
    }

    /**
     * 取得指定name的表情图片.
     * @param faceName 表情名称
     * @return 返回null表示找不到指定名称的表情图
     */
    public ArrayList<File> getFace(String faceName) {
        return facesMap.get(faceName);
    }

    /**
     * 取得指定name的表情图片声音文件.
     * @param faceName 表情名称
     * @return 返回null表示找不到指定名称的表情声音文件
     */
    public File getFaceAudio(String faceName) {
        // Delegates to the static disk scan, so the result does not depend on loadDatas or
        // facesMap.
        return getFaceAudio(senceName, this.myselfScence, faceName);
    }

    public File getSound(String soundFaceName) {
        return soundsMap.get(soundFaceName);
    }

    public String getReply(int position) {
        // Returns null only when there are no replies; otherwise an out-of-range position makes
        // ArrayList.get throw IndexOutOfBoundsException.
        return repliesArray.size() >0?repliesArray.get(position):null;
    }

    /**
     * 取得该场景中背景图片.
     *
     * @return null表示该场景中背景图片缺失
     */
    public File getScenseFirstPicOfBackgroundFile() {
        MapNoHash<String, File> map = getBackgroundsMap();
        // Returns the first non-null file in the order MapNoHash.keys() yields, or null when
        // nothing has been loaded.
        for(String o: map.keys()) {
            File imgF = map.get(o);

            if(imgF != null) {
                return imgF;
            }
        }
        return null;
    }

    /**
     * 取得该场景中背景图片.
     *
     * @return null表示该场景中背景图片缺失
     */
    public Drawable getScenseFirstPicOfBackground() {
        File imgF = getScenseFirstPicOfBackgroundFile();
        if(imgF != null) {
            // Decodes the file path into a Drawable through BitmapHelper.
            return BitmapHelper.loadDrawble(imgF.getAbsolutePath());
        }
        return null;
    }

    /**
     * 取得该场景中表情图片.
     *
     * @param faceName 表情名称
     * @return null表示该场景中表情图片缺失
     */
    public Drawable getScenseFirstPicOfFace(String faceName) {
        MapNoHash<String, ArrayList<File>> facesDatas = getFacesMap();
        // The key is matched by a linear equals scan, and the first image in that face's list is
        // used.
        for(String faceNameKey: facesDatas.keys()) {
            if(faceNameKey.equals(faceName)) {
                ArrayList<File> imgs = facesDatas.get(faceNameKey);
                if(imgs.size() > 0) {
                    File imgF = imgs.get(0);
                    try {
                        return BitmapHelper.loadDrawble(imgF.getAbsolutePath());
                    } catch (Exception e) {
                        // A decode failure yields null instead of propagating the exception, the
                        // same result as a missing face.
                        return null;
                    }
                }
            }
        }
        return null;
    }

    public String getThisSenceAbsolutePath() {
        // For example, a friend scene "x" resolves to "/sdcard/missu/sences/friend_sences/x/", the
        // base for the four paths below.
        return getSenceAbsolutePath(myselfScence)+senceName+"/";
    }

    public String getBackgroundsAbsolutePath() {
        return getThisSenceAbsolutePath()+SenceMeta.SENCE_BACKGROUNDS_DIR;
    }
    public String getFacesAbsolutePath() {
        return getThisSenceAbsolutePath()+SenceMeta.SENCE_FACES_DIR;
    }
    public String getSoundsAbsolutePath() {
        return getThisSenceAbsolutePath()+SenceMeta.SENCE_SOUNDS_DIR;
    }
    public String getRepliesAbsolutePath() {
        return getThisSenceAbsolutePath()+SenceMeta.SENCE_REPLIES_FILE;
    }

    public boolean isMyselfScence() {
        return myselfScence;
    }

    public String getSenceName() {
        return senceName;
    }

    /**
     * Fixed scratch location that is not tied to any scene or owner.
     */
    public static String getTempAbsolutePath() {
        return TEMP_PATH;
    }
}
