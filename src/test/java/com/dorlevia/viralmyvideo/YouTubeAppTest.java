package com.dorlevia.viralmyvideo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.api.services.youtube.stub.YouTubeServer;

import org.junit.Before;

/** Points the app at the YouTube stand-in server; lays out list rows and reads their texts. */
public abstract class YouTubeAppTest extends TestApp {
    protected static String root;

    @Before
    public void startServer() throws Exception {
        root = YouTubeServer.start();
        System.setProperty("vmv.youtube.rootUrl", root);
    }

    /** Lays the list out tall enough for every row and returns the row at the position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
