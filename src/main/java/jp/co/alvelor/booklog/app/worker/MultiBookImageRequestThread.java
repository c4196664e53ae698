/*
 * Fills the small-image cache for a list of books on a background thread and asks the Handler to
 * redraw as it goes. The constructor copies the ASINs of NORMAL books while holding the list's
 * lock, so later changes to that list don't affect the run. run downloads each uncached image,
 * stores it or a placeholder, and sends a refresh message halfway through and again at the end.
 */
package jp.co.alvelor.booklog.app.worker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.util.SmallBookImageType;

public class MultiBookImageRequestThread extends Thread {
    
    private List<String> asinList = null;
    private Map<String, Book> asinBookMap = null;
    private SmallBookImageType smallBookImageType = null;
    private Handler handler = null;
    private Activity activity = null;

    public MultiBookImageRequestThread(List<Book> bookList, SmallBookImageType smallBookImageType, Handler handler, Activity activity) {
        // A null or empty list leaves asinList null, and a list with no NORMAL books leaves it
        // empty. In both cases run does nothing and sends no refresh.
        if (bookList != null) {
            synchronized (bookList) {
                if (bookList.size() > 0) {
                    // 初期化
                    this.asinList = new ArrayList<String>(bookList.size());
                    this.asinBookMap = new HashMap<String, Book>();
                    for (Book book : bookList) {
                        if (book.getBookType() == BookType.NORMAL) {
                            asinList.add(book.getAsin());
                            // A duplicate ASIN appears twice in asinList, but the map keeps only
                            // the last book with that ASIN.
                            asinBookMap.put(book.getAsin(), book);
                        }
                    }
                }
            }
        }
        this.smallBookImageType = smallBookImageType;
        this.handler = handler;
        this.activity = activity;
    }

    private void sendInvalidateMessage() {
        if (handler != null) {
            Message sendMessage = new Message();
            Bundle bundle = new Bundle();
            // HANDLE_KEY_REFRESH_ACTIVITY marks a redraw request; other handle keys sent to the
            // same handler must not use it.
            bundle.putInt("handle_key", BooklogConstants.HANDLE_KEY_REFRESH_ACTIVITY);
            sendMessage.setData(bundle);
            handler.sendMessage(sendMessage);
        }
    }
    
    @Override
    public void run() {
        if (asinList != null && asinList.size() > 0) {
            int listSize = asinList.size();
            // For 5 ASINs this is 2, so the first refresh goes out after the third book. For a
            // single ASIN it is 0, so two refreshes are sent back to back.
            int sendInvalidateSize = listSize/2;
            for (int i = 0 ; i < listSize ; i++) {
                String asin = asinList.get(i);
                if (!ImageManager.containsSmallBookImage(asin, this.smallBookImageType)) {
                    Book book = asinBookMap.get(asin);
                    String imageUrl = book.getImageUrl();
                    if (imageUrl == null || imageUrl.length() == 0) {
                        imageUrl = book.getSmallImageUrl();
                    }
                    Bitmap bookImage = ImageManager.requestBookImage(imageUrl);
                    // A failed download, or a bitmap 5 pixels wide or narrower, is replaced by the
                    // no-image placeholder, which is stored under that ASIN instead.
                    if (bookImage != null && bookImage.getWidth() > 5) {
                        ImageManager.putSmallBookImage(asin, bookImage, this.smallBookImageType);
                    } else {
                        bookImage = ImageManager.getNoImageSmall(activity);
                        ImageManager.putSmallBookImage(asin, bookImage, this.smallBookImageType);
                    }
                }
                if (i == sendInvalidateSize) {
                    sendInvalidateMessage();
                }
            }
            sendInvalidateMessage();
            // Clearing and dropping the list means a second call to run on this object does
            // nothing.
            asinList.clear();
            asinList = null;
        }
    }

}
