package com.pelvinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.MulticastImageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Images a signage screen streams to the multicast group (the setting multicast_group, which the
 * run's hosts file points at this machine): received into the drag folder, and while the stream
 * is live the app opens on the drag tab, which shows the image as an item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MulticastTest {
    /** The image's drag record, as beacon content has it. */
    private static final String RECORD = "{\"imgId\":\"9\",\"event\":\"Harbour Lights\",\"eventId\":\"31\",\"desc\":\"On the big screen\","
            + "\"tel\":\"\",\"dragAction\":\"0\",\"hash\":\"signage9\",\"mediaId\":\"9\",\"url\":{\"0\":\"\"}}";

    /**
     * The host's part: a signage screen on this machine streaming one image and its record, over
     * and over, in the receiver's datagrams (26-byte header, 1024 bytes of image each; the last
     * one ends with the record's 2-byte length and the record).
     */
    static final class Signage extends Thread {
        final byte[] image;
        final int id, skip;
        volatile boolean running = true;

        /** id: the image's id (it is received as dragDir/&lt;id&gt;_2); skip: a datagram that never arrives, or -1. */
        Signage(byte[] image, int id, int skip) {
            // The last datagram must hold the rest of the image, the length and the record: pad
            // the picture (after its end marker) so that the rest is one byte.
            int rest = image.length % 1024;
            this.image = rest == 1 ? image : Arrays.copyOf(image, image.length - rest + 1024 + 1 - (rest == 0 ? 1024 : 0));
            this.id = id;
            this.skip = skip;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                InetAddress group = InetAddress.getByName("signage.app.example");
                try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(group, 0))) {
                    while (running) {
                        for (DatagramPacket p : datagrams(group)) out.send(p);
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private DatagramPacket[] datagrams(InetAddress group) throws Exception {
            byte[] record = RECORD.getBytes(StandardCharsets.UTF_8);
            int total = (image.length + 1023) / 1024;
            DatagramPacket[] packets = new DatagramPacket[skip < 0 ? total : total - 1];
            for (int n = 0, i = 0; n < total; n++) {
                if (n == skip) continue;
                byte[] h = new byte[26];
                le(h, 3, 4, id);             // image id
                le(h, 7, 2, total);          // datagrams
                le(h, 9, 2, n);              // this datagram
                le(h, 11, 4, image.length);  // image size
                le(h, 15, 4, 77);            // id of the picture on the screen
                h[19] = 1;                   // image sequence 2
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(h);
                b.write(image, n * 1024, Math.min(1024, image.length - n * 1024));
                if (n == total - 1) {
                    b.write(record.length >> 8);
                    b.write(record.length);
                    b.write(record);
                }
                packets[i++] = new DatagramPacket(b.toByteArray(), b.size(), group, 5354);
            }
            return packets;
        }

        /** The screen stops streaming. */
        void finish() throws InterruptedException {
            running = false;
            join();
        }

        private static void le(byte[] b, int at, int bytes, long value) {
            for (int i = 0; i < bytes; i++) b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte[] picture() {
        synchronized (Host.server.state()) {
            return Host.server.state().images.get(Host.server.state().imageIdOfSeed("lobby2")).full;
        }
    }

    /** The user starts the app again from the launcher. */
    private static Main restart() throws Exception {
        return Host.startApp();
    }

    @Test
    public void aStreamedImageIsReceivedAndTheAppOpensOnTheDragTabWhileItStreams() throws Exception {
        Host.startApp();
        Signage signage = new Signage(picture(), 7, -1);
        signage.start();
        File received = new File(StoragePaths.dragDir + "7_2");
        assertTrue(Host.idleUntil(10000, received::exists));
        Host.idle(500);
        assertArrayEquals(signage.image, Files.readAllBytes(received.toPath()));
        assertEquals(RECORD, AppFileUtil.readTextFile(StoragePaths.dragDir + "7_2.dat"));
        Main main = restart();
        assertEquals(2, main.getTabHost().getCurrentTab());
        // The next time the image comes in, it pops up; its item opens in ContentActivity.
        GridView grid = (GridView) DragActivity.instance.findViewById(R.id.drag_grid);
        assertTrue(Host.idleUntil(10000, () -> grid.getCount() == 1));
        signage.finish();
        assertEquals("Harbour Lights > On the big screen", ((TextView) DragActivity.instance.findViewById(R.id.drag_content)).getText().toString());
        Host.screenshot(main, "MulticastTest-drag-tab");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = Host.waitForStartedActivity(3000);
        assertEquals("7_2", opened.getBundleExtra("showing").getString("showing"));
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, opened).setup().get();
        assertEquals("Harbour Lights > On the big screen", ((TextView) content.findViewById(R.id.drag_content)).getText().toString());
    }

    @Test
    public void anImageOfOneDatagramIsReceived() throws Exception {
        Host.startApp();
        Signage signage = new Signage(new byte[] {1}, 10, -1);
        signage.start();
        File received = new File(StoragePaths.dragDir + "10_2");
        assertTrue(Host.idleUntil(10000, received::exists));
        Host.idle(500);
        signage.finish();
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(received.toPath()));
    }

    @Test
    public void anImageWithADatagramMissingIsNotWrittenNorShown() throws Exception {
        Host.startApp().getTabHost().setCurrentTab(2);
        Signage signage = new Signage(picture(), 8, 3);
        signage.start();
        assertTrue(Host.idleUntil(10000, () -> MulticastImageReceiver.getInstance(RuntimeEnvironment.getApplication()).connectionState == MulticastImageReceiver.CONNECTION_OPEN));
        Host.idle(3000);
        signage.finish();
        assertFalse(new File(StoragePaths.dragDir + "8_2").exists());
        assertEquals(0, ((GridView) DragActivity.instance.findViewById(R.id.drag_grid)).getCount());
    }

    @Test
    public void whenTheStreamStopsTheAppOpensAsUsual() throws Exception {
        Host.startApp();
        Signage signage = new Signage(picture(), 9, -1);
        signage.start();
        assertTrue(Host.idleUntil(10000, () -> new File(StoragePaths.dragDir + "9_2").exists()));
        signage.finish();
        assertTrue(Host.idleUntil(5000, () -> MulticastImageReceiver.getInstance(RuntimeEnvironment.getApplication()).connectionState == MulticastImageReceiver.CONNECTION_CLOSE));
        assertEquals(0, restart().getTabHost().getCurrentTab());
    }
}
