package com.renvovan.rainbowchat.logic.contacts;

import com.renvovan.rainbowchat.bean.PhoneBean;

import java.util.Comparator;

/**
 * 通讯录比较器
 */

public class PhoneBeanComparator implements Comparator<PhoneBean> {
    @Override
    public int compare(PhoneBean o1, PhoneBean o2) {
        // "@" sorts before everything and "#" after everything, and all other letters compare as
        // strings. Two equal tags compare as equal.
        if (o1.sortLetters.equals(o2.sortLetters)) {
            return 0;
        }
        if(!o1.sortLetters.equals("@")&&!o2.sortLetters.equals("#")){
            if (!o1.sortLetters.equals("#") && !o2.sortLetters.equals("@")) {
                return o1.sortLetters.compareTo(o2.sortLetters);
            }else {
                return 1;
            }
        }else {
            return -1;
        }
    }
}
