/*
 * Fills each list row with one Quotation, showing the quoted text and, when a page is known, a
 * page label, and inflates a row only when the list offers none to reuse.
 */
package jp.co.alvelor.booklog.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.alvelor.booklog.api.bean.Quotation;
import jp.co.alvelor.booklog.app.R;

/**
 * 本の引用箇所を表示するためのAdapter
 * 
 */
public class QuotationAdapter extends ArrayAdapter<Quotation> {

    /**
     * The resource id goes only to ArrayAdapter, because getView always inflates quotation_item
     * itself.
     */
    public QuotationAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            view = inflater.inflate(R.layout.quotation_item, null);
        }

        Quotation quotation = this.getItem(position);

        // 引用部分テキスト
        TextView textQuotation = (TextView) view
                .findViewById(R.id.text_quotation);
        textQuotation.setText(quotation.getDescription());

        // ページ番号テキスト
        TextView textPage = (TextView) view.findViewById(R.id.text_page);
        // Only a positive page gets a label, so page 12 shows " (P12)". Zero or a negative page
        // clears the text so that a reused row drops its old label.
        if (quotation.getPage() > 0) {
            textPage.setText(" " + "(P" + quotation.getPage() + ")");
        } else {
            textPage.setText(null);
        }

        return view;
    }
}
