package com.renvovan.rainbowchat;

/**
 * 应用级常量的持有者。MyApplication 持有唯一实例（MyApplication._const），
 * 本地聊天记录表、礼品界面等处通过该实例取用常量。
 */
public class Const
{
}
