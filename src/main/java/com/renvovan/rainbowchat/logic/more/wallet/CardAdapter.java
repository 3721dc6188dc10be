/*
 * Shows each CardBean as a card_bank view with a background and icon picked from words in the bank
 * name, the number masked down to its last four characters, the bank name and the card type. The
 * list passed in is kept by reference, so rows the owner adds to it appear after a notify call.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.wallet.dto.CardBean;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder>{
    
    private Context mContext;
    private List<CardBean> mList;

    public CardAdapter(Context context, List<CardBean> cardList){
        this.mContext= context;
        this.mList = cardList;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so that layout params come from it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.card_bank,viewGroup,false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder cardViewHolder, int position) {
        // The name drives both the style matching and the bank label.
        String name = mList.get(position).getCard_name();
        // Branches are tested in order and the first substring match wins, so a name holding both
        // "建设" and "工商" gets the 建设 style. With no match, neither the background nor the icon is
        // set here.
        if(name.contains("中国银行")){
            cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.china_bank_background);
            cardViewHolder.mCardIcon.setImageResource(R.drawable.china_bank);
        }else if (name.contains("建设")){
            cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.bank_blue);
            cardViewHolder.mCardIcon.setImageResource(R.drawable.ccb);
        }else if (name.contains("浦发")){
            cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.bank_blue);
            cardViewHolder.mCardIcon.setImageResource(R.drawable.spdb);
         }else if (name.contains("工商")){
            cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.bank_yellow);
            cardViewHolder.mCardIcon.setImageResource(R.drawable.icbc);
        } else if (name.contains("广发")){
            cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.china_bank_background);
            cardViewHolder.mCardIcon.setImageResource(R.drawable.guangfa_bank);}
         else if (name.contains("华夏")){
             cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.china_bank_background);
             cardViewHolder.mCardIcon.setImageResource(R.drawable.hxb);
         }
         else if (name.contains("招商")){
                cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.bank_yellow);
                cardViewHolder.mCardIcon.setImageResource(R.drawable.cmbc);
         }
         else if (name.contains("农业")){
                cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.bank_green);
                cardViewHolder.mCardIcon.setImageResource(R.drawable.ag_bank);
         }
         else if (name.contains("邮政")){
                cardViewHolder.mLinearLayout.setBackgroundResource(R.drawable.bank_green);
                cardViewHolder.mCardIcon.setImageResource(R.drawable.postal_bank);
         }

        cardViewHolder.mCardNum.setText(BankCard(mList.get(position).getCard_Num()));
        cardViewHolder.mCardBank.setText(name);
        cardViewHolder.mCardType.setText(mList.get(position).getCard_Type());
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list directly, so it follows additions made through that list.
        return mList.size();
    }

    /** 将真实的卡号打码 */
    public static String BankCard(String card){
        // Keeps only the last four characters: "1234567890123456" becomes "****  ****  ****
        // 3456". A null number, or one shorter than four characters, throws.
        return "****  ****  ****  " + card.substring(card.length() - 4);
    }

    /**
     * Holds the five views found once per inflated card, so binding does not search the layout
     * again.
     */
    class CardViewHolder extends RecyclerView.ViewHolder{

        TextView mCardBank, mCardType, mCardNum;
        ImageView mCardIcon;
        LinearLayout mLinearLayout;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            mLinearLayout = itemView.findViewById(R.id.card_layout);
            mCardIcon = itemView.findViewById(R.id.card_icon);
            mCardBank = itemView.findViewById(R.id.card_bank);
            mCardType = itemView.findViewById(R.id.card_type);
            mCardNum = itemView.findViewById(R.id.text_num);

        }

    }
}
