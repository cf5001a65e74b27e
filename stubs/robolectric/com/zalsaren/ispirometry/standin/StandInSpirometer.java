/*
 * Stand-in for the Bluetooth LE spirometer, not a device: Robolectric has none. It answers the
 * app's GATT calls the way a phone's Bluetooth stack does, later and on a thread of its own, with
 * the values and the blow that its caller gives. It computes no results itself.
 * SpirometerGattShadow and SpirometerAdapterShadow (registered in robolectric.properties) hand
 * the app's calls to it.
 */
package com.zalsaren.ispirometry.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInSpirometer {

    static final UUID COMMAND_SERVICE = UUID.fromString("7f04f3f0-b665-11e3-a5e2-0800200c9a66");
    static final UUID OUT = UUID.fromString("92b403f0-b665-11e3-a5e2-0800200c9a66");
    static final UUID IN = UUID.fromString("7d32c0f0-bef5-11e3-b1b6-0800200c9a66");
    static final UUID STEP_VOLUME = UUID.fromString("f9f84152-b667-11e3-a5e2-0800200c9a66");
    static final UUID DEVICE_STATUS = UUID.fromString("2d417c80-b667-11e3-a5e2-0800200c9a66");
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int START_TEST = 0x09;
    private static final int STOP_TEST = 0x1B;
    private static final int RESET_PACKET = 0x1C;
    private static final int FLOW_PACKET = 0x09;
    private static final int RESULT_PACKET = 0xD1;

    private static final Map<String, StandInSpirometer> IN_RANGE = new ConcurrentHashMap<>();
    /** The phone's Bluetooth thread: every answer comes from here, in order. */
    private static ExecutorService stack;
    /** How many answers the thread still owes. */
    private static AtomicInteger owed;

    public final String name;
    public final String address;
    public volatile int stepVolume = 10;
    public volatile String softwareVersion = "1.3";
    public volatile String firmwareVersion = "1.0.0";
    public volatile int batteryLevel = 80;
    public volatile boolean ready = true;
    /** The last command the app wrote to the out characteristic. */
    public volatile byte[] lastCommand;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic in;
    private volatile BluetoothGatt link;
    private volatile boolean connected;
    private volatile boolean notifying;
    private volatile boolean armed;
    private int packets;

    private StandInSpirometer(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothGattService command = new BluetoothGattService(COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command.addCharacteristic(characteristic(OUT, BluetoothGattCharacteristic.PROPERTY_WRITE));
        in = characteristic(IN, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        in.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        command.addCharacteristic(in);
        command.addCharacteristic(characteristic(STEP_VOLUME, BluetoothGattCharacteristic.PROPERTY_READ));
        command.addCharacteristic(characteristic(DEVICE_STATUS, BluetoothGattCharacteristic.PROPERTY_READ));
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information.addCharacteristic(characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ));
        information.addCharacteristic(characteristic(SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ));
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ));
        services.addAll(Arrays.asList(command, information, battery));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, 0);
    }

    /** Puts a device in range: scans find it, and connectGatt to its address connects to it. */
    public static StandInSpirometer inRange(String name, String address) {
        StandInSpirometer device = new StandInSpirometer(name, address);
        IN_RANGE.put(address, device);
        BluetoothDevice bluetoothDevice = device.device();
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(gatt -> {
            StandInSpirometer current = at(address);
            if (current != null)
                current.connect(gatt);
        });
        return device;
    }

    static StandInSpirometer at(String address) {
        return IN_RANGE.get(address);
    }

    static Collection<StandInSpirometer> all() {
        return IN_RANGE.values();
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    List<BluetoothGattService> services() {
        return services;
    }

    static synchronized void post(Runnable answer) {
        if (stack == null) {
            stack = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "stand-in Bluetooth stack");
                thread.setDaemon(true);
                return thread;
            });
            owed = new AtomicInteger();
        }
        AtomicInteger count = owed;
        count.incrementAndGet();
        stack.execute(() -> {
            try {
                Thread.sleep(5); // a radio answers later
                answer.run();
            } catch (InterruptedException e) {
                // dropped by reset
            } finally {
                count.decrementAndGet();
            }
        });
    }

    /** Answers on the link only while it is open: a closed BluetoothGatt gets no callbacks. */
    private void answer(BluetoothGatt gatt, Runnable answer) {
        post(() -> {
            if (link == gatt)
                answer.run();
        });
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    /**
     * Waits until the stand-in's thread has given every answer it owes, those that its answers
     * led to included.
     */
    public static void settle() {
        AtomicInteger count;
        synchronized (StandInSpirometer.class) {
            count = owed;
        }
        long deadline = System.currentTimeMillis() + 10_000;
        while (count != null && count.get() > 0) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("the stand-in spirometer is still answering");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every device leaves range, and the answers still pending are dropped. */
    public static synchronized void reset() {
        IN_RANGE.clear();
        if (stack != null)
            stack.shutdownNow();
        stack = null;
        owed = null;
    }

    void connect(BluetoothGatt gatt) {
        link = gatt;
        answer(gatt, () -> {
            connected = true;
            callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    void disconnect(BluetoothGatt gatt) {
        if (link == gatt)
            disconnected(gatt, BluetoothGatt.GATT_SUCCESS);
    }

    void close(BluetoothGatt gatt) {
        if (link == gatt)
            link = null;
    }

    /** The link drops on the device's side, as when it is switched off or out of range. */
    public void dropLink() {
        BluetoothGatt gatt = link;
        if (gatt != null)
            disconnected(gatt, 8); // the link supervision timeout
    }

    private void disconnected(BluetoothGatt gatt, int status) {
        if (!connected)
            return;
        connected = false;
        notifying = false;
        armed = false;
        answer(gatt, () -> callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    boolean discoverServices(BluetoothGatt gatt) {
        if (link != gatt || !connected)
            return false;
        answer(gatt, () -> callback(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (link != gatt || !connected || characteristic == null)
            return false;
        UUID uuid = characteristic.getUuid();
        answer(gatt, () -> {
            byte[] value;
            if (uuid.equals(STEP_VOLUME))
                value = new byte[]{(byte) stepVolume};
            else if (uuid.equals(SOFTWARE_REVISION))
                value = softwareVersion.getBytes(StandardCharsets.UTF_8);
            else if (uuid.equals(FIRMWARE_REVISION))
                value = firmwareVersion.getBytes(StandardCharsets.UTF_8);
            else if (uuid.equals(BATTERY_LEVEL))
                value = new byte[]{(byte) batteryLevel};
            else if (uuid.equals(DEVICE_STATUS))
                value = new byte[]{0, (byte) (ready ? 0x80 : 0)};
            else
                return;
            characteristic.setValue(value);
            callback(gatt).onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** The start command arms the device for a blow; the stop command ends it. */
    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (link != gatt || !connected || characteristic == null)
            return false;
        byte[] command = characteristic.getValue().clone();
        lastCommand = command;
        if ((command[1] & 0xFF) == START_TEST) {
            armed = true;
            packets = 0;
        } else if ((command[1] & 0xFF) == STOP_TEST) {
            armed = false;
        }
        answer(gatt, () -> callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (link != gatt || !connected)
            return false;
        if (descriptor.getCharacteristic() == in)
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        answer(gatt, () -> callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    public boolean isArmed() {
        return armed;
    }

    /**
     * The patient blows: the reset packet, then the flow samples (signed 16-bit), six to a packet,
     * the last one padded with zeros. Nothing goes out unless a test was started.
     */
    public void blow(int... flowSamples) {
        if (!armed)
            return;
        sendPacket(packet(RESET_PACKET, new int[0]));
        for (int i = 0; i < flowSamples.length; i += 6)
            sendPacket(packet(FLOW_PACKET, Arrays.copyOfRange(flowSamples, i, i + 6)));
    }

    /**
     * The end of the blow: the quality bits, then the results in the order the packet carries
     * them (bytes 7 to 16, unsigned 16-bit each).
     */
    public void result(int qualityBits, int... results) {
        if (!armed)
            return;
        int[] words = new int[6];
        words[0] = qualityBits;
        System.arraycopy(results, 0, words, 1, Math.min(5, results.length));
        sendPacket(packet(RESULT_PACKET, words));
    }

    /** 18 bytes: the type at 1, a packet count at 2-3, 16-bit words from 5, the checksum at 17. */
    private byte[] packet(int type, int[] words) {
        byte[] packet = new byte[18];
        packet[1] = (byte) type;
        packet[2] = (byte) (packets >> 8);
        packet[3] = (byte) packets;
        packets++;
        for (int i = 0; i < words.length; i++) {
            packet[5 + 2 * i] = (byte) (words[i] >> 8);
            packet[6 + 2 * i] = (byte) words[i];
        }
        int sum = 0;
        for (int i = 0; i <= 16; i++)
            sum += packet[i] & 0xFF;
        packet[17] = (byte) sum;
        return packet;
    }

    /** Sends the bytes as they are on the in characteristic, as a notification. */
    public void sendPacket(byte[] packet) {
        BluetoothGatt gatt = link;
        if (gatt == null || !notifying)
            return;
        answer(gatt, () -> {
            in.setValue(packet);
            callback(gatt).onCharacteristicChanged(gatt, in, packet);
        });
    }
}
