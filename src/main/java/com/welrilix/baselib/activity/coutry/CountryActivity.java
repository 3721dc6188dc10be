/*
 * Shows a sorted list of country names and dialing codes, grouped by letter and read from an asset
 * file, and returns the picked one to the caller. onCreate loads the whole list into the countries
 * field before the adapter is attached. The adapter and the click handler both index that same
 * list, so row positions always match entries. The back control ends with RESULT_CANCELED and no
 * data; a row tap ends with RESULT_OK and the two extras.
 */
package com.welrilix.baselib.activity.coutry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 国家/地区区号选择界面。
 * <p>
 * 列表来自assets/country/country_list.txt（每行"名称,区号"，如"中国,+86"），按名称拼音排序并按首字母分组。
 * 选中后以RESULT_OK返回，结果extra：countryName（名称）、countryNumber（区号，带"+"）。
 */
public class CountryActivity extends Activity {

    public static final String EXTRA_COUNTRY_NAME = "countryName";
    public static final String EXTRA_COUNTRY_NUMBER = "countryNumber";

    private static final String COUNTRY_LIST_ASSET = "country/country_list.txt";

    private final List<Country> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baselib_country_activity);

        findViewById(R.id.baselib_country_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        loadCountries();

        ListView listView = findViewById(R.id.baselib_country_list);
        listView.setAdapter(new CountryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country c = countries.get(position);
                Intent data = new Intent();
                data.putExtra(EXTRA_COUNTRY_NAME, c.name);
                data.putExtra(EXTRA_COUNTRY_NUMBER, c.number);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void loadCountries() {
        Tools.CharacterParserUtil parser = new Tools.CharacterParserUtil();
        Tools.GetCountryNameSort sort = new Tools.GetCountryNameSort();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                getAssets().open(COUNTRY_LIST_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The last comma splits the line, so a name that itself contains a comma keeps it,
                // and only the text after the final comma becomes the code.
                int comma = line.lastIndexOf(',');
                // Skips blank lines, lines without a comma, and lines starting with a comma, which
                // would give an empty name.
                if (comma <= 0)
                    continue;
                Country c = new Country();
                c.name = line.substring(0, comma).trim();
                c.number = line.substring(comma + 1).trim();
                c.pinyin = parser.getSelling(c.name);
                c.letter = sort.getSortLetterBySortKey(c.pinyin);
                // getSortLetterBySortKey returns null for empty pinyin. This fallback keeps letter
                // non-null, which getView relies on when it calls equals on it.
                if (c.letter == null)
                    c.letter = "#";
                countries.add(c);
            }
        } catch (Exception e) {
            // 列表文件读不到时显示空列表
        }
        // 字母在前，"#"排最后；同字母按拼音
        Collections.sort(countries, (a, b) -> {
            boolean aOther = "#".equals(a.letter), bOther = "#".equals(b.letter);
            if (aOther != bOther)
                return aOther ? 1 : -1;
            return a.pinyin.compareTo(b.pinyin);
        });
    }

    /**
     * One parsed line plus its sort data: pinyin is the lower-case spelling of name, and letter is
     * its group letter or "#".
     */
    private static class Country {
        String name;
        String number;
        String pinyin;
        String letter;
    }

    private class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the list is only filled once in onCreate, so they stay
            // stable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry the previous row's letter visibility, so it is set on every
            // call, both to visible and to gone.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.baselib_country_item, parent, false);
            Country c = countries.get(position);
            TextView tvLetter = convertView.findViewById(R.id.baselib_country_letter);
            // 每组的第一行显示首字母
            boolean first = position == 0 || !countries.get(position - 1).letter.equals(c.letter);
            tvLetter.setVisibility(first ? View.VISIBLE : View.GONE);
            tvLetter.setText(c.letter);
            ((TextView) convertView.findViewById(R.id.baselib_country_name)).setText(c.name);
            ((TextView) convertView.findViewById(R.id.baselib_country_number)).setText(c.number);
            return convertView;
        }
    }
}
