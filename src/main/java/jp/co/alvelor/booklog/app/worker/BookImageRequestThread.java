/*
 * Downloads the image bytes for one book at the requested size on a background thread and hands
 * them to a Handler in a Message tagged with the caller's handle key.
 */
package jp.co.alvelor.booklog.app.worker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.alvelor.booklog.api.ImageSize;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.app.util.ImageManager;

public class BookImageRequestThread extends Thread {
    
    private Book book = null;
    private ImageSize imageSize = ImageSize.SMALL;
    private Handler handler = null;
    private int handleKey = -1;

    public BookImageRequestThread(Book book, ImageSize imageSize, Handler handler, int handleKey) {
        this.book = book;
        this.imageSize = imageSize;
        this.handler = handler;
        this.handleKey = handleKey;
    }


    @Override
    public void run() {
        Message sendMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("handle_key", handleKey);
        byte[] buff = ImageManager.requestBookImageBytes(book, imageSize);
        if (buff != null && buff.length > 0) {
            // The key is "large_book_image" for every size. When the download yields null or zero
            // bytes the key is absent, which is how the receiver can detect failure.
            bundle.putByteArray("large_book_image", buff);
        }
        
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
