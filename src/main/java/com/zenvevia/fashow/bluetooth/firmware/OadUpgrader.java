/*
 * Drives an over-the-air firmware upload to a BLE device through GATT writes and notifications. An
 * identify notification is parsed first into a chip family string, an image type and a version,
 * which are reported through onImageInfo. start() must follow: it checks the caller's type against
 * the parsed one, then either sends an image header and arms the block stream (type A) or writes a
 * text command (type B). Block-number notifications and write callbacks then choose which 16-byte
 * file blocks to send. Completion or failure goes to the callback before reset() clears the
 * session state.
 */
package com.zenvevia.fashow.bluetooth.firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.zenvevia.fashow.bluetooth.firmware2.FirmwareUpdater;
import com.zenvevia.fashow.bluetooth.firmware2.FirmwareCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OadUpgrader {

    private Context context;

    private int headerSize = 16;
    private int infoSize = headerSize - 8;

    /**
     * Holds the first 16 bytes of the image file, filled by readHeader().
     */
    private byte[] headerBuffer = new byte[headerSize];

    private short imageVersion;
    private short imageLength;
    private byte[] imageUid = new byte[4];

    /**
     * bitMask(from, to) sets bits from..to-1, for example (0, 4) = 0x0F and (4, 8) = 0xF0; to must not
     * exceed 8.
     */
    private byte[] bitMasks = new byte[] {1, 2, 4, 8, 16, 32, 64, (byte) 128};

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    /**
     * Set only by start() for a verified type A image; block notifications write blocks only while
     * it is true.
     */
    private boolean ready = false;
    /**
     * 0 while phase 0 is chaining block writes from write callbacks, -1 otherwise; the completion
     * checks in onNotify require -1.
     */
    private int step = -1;

    /**
     * nextBlock, nextBlockBak and reply together rewind the phase 0 stream when the device reports
     * the same block number twice in a row.
     */
    private int nextBlock = -1;
    private int progress = 0;

    private int nextBlockBak = -1;
    private boolean reply = true;


    private boolean reset = true;

    /**
     * Phase 0 streams blocks back to back from write callbacks; phase 1 writes only the block each
     * notification asks for.
     */
    private int phase = 0;
    private String filePath = "";
    private int blocks = 0;



    /**
     * Milliseconds slept on the calling thread before each block write.
     */
    private long writeInterval = 10;

    private String firmwareType = "";


    private String imageType = "";

    private boolean verifyOk = false;
    private boolean isDeep;
    private float version = 0;

    public OadUpgrader(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.context = context;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /**
     * Leaves gatt, characteristic, isDeep and the parsed header fields as they are.
     */
    private void reset() {
        ready = false;
        step = -1;
        nextBlock = -1;
        progress = 0;
        nextBlockBak = -1;
        reply = true;
        reset = true;
        phase = 0;
        filePath = "";
        blocks = 0;
        firmwareType = "";
        imageType = "";
        verifyOk = false;
        version=0;
    }

    public void clear() {
        reset();
    }

    public boolean isReady() {
        return ready;
    }

    public byte bitMask(int from, int to) {
        byte mask = 0x00;
        for (int i = from; i < to; i++) {
            mask |= bitMasks[i];
        }
        return mask;
    }

    /**
     * The packet is 18 bytes: the block index as two little-endian bytes, then 16 file bytes from
     * offset blockIndex * 16. Block 300 (0x012C) gives 0x2C, 0x01 and reads from offset 4800; it
     * is sent without response.
     */
    public void writeBlock(int blockIndex) {
        byte[] block = new byte[18];
        byte[] indexBytes = ByteUtils.intToBytes(blockIndex);
        block[0] = indexBytes[3];
        block[1] = indexBytes[2];

        byte[] data = ByteUtils.readFileChunk(filePath, blockIndex * 16, 16);
        System.arraycopy(data, 0, block, 2, 16);
        try {
            Thread.sleep(writeInterval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (characteristic != null && gatt != null) {
            characteristic.setValue(block);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * In phase 0 with step 0, each successful write sends the next block, so one write callback
     * drives the following write until progress reaches blocks and step returns to -1. A
     * non-success status fails and resets the session in any phase.
     */
    public void onWrite(BluetoothGatt gatt, int status, FirmwareCallback progressListener) {
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (phase == 0 && step == 0) {
                if (progress < blocks) {
                    // After a repeat of block 40 has set nextBlock to 40 and reply to false, the
                    // next callback sleeps 150 ms and rewinds progress to 40. The callback after
                    // that sleeps again, finds nextBlock at -1, restores reply and goes on with
                    // block 41.
                    if (!reply) {
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (nextBlock != -1) {
                            progress = nextBlock;
                            nextBlock = -1;
                        } else {
                            reply = true;
                        }

                    }
                    writeBlock(progress);
                    progress++;

                } else {
                    step = -1;
                }
            }
        } else {
            progressListener.onFailure("Upgrade failed!");
            reset();
        }
    }

    /**
     * Clearing ready and step stops notifications and write callbacks from sending more blocks;
     * twelve zero bytes are then written to oadChar, and the result is true in every case.
     */
    public boolean cancel(BluetoothGattCharacteristic oadChar) {
        ready = false;
        reset = true;
        step = -1;
        byte[] block = new byte[12];
        for (int i = 0; i < 12; i++) {
            block[i] = 0;
        }

        if (gatt != null && oadChar != null) {
            oadChar.setValue(block);
            gatt.writeCharacteristic(oadChar);
        }

        return true;
    }

    /**
     * The two characteristics are told apart by UUID string: the identify one carries image info,
     * the block one carries the device's block number or a status.
     */
    public void onNotify(BluetoothGattCharacteristic characteristic, FirmwareCallback progressListener) {
        String errMsg = "";
        if (FirmwareUpdater.identifyUuid.equals(characteristic.getUuid().toString())) {
            reset = false;
            byte[] rValue = characteristic.getValue();
            if (rValue.length >= 10) {



                // Bytes 6-7 form a big-endian number, so 0x09, 0xEC gives 2540 and firmwareType
                // "cc2540".
                firmwareType = "cc" + parseChipNumber(rValue);
                if (firmwareType.equals("cc2540")) {
                    // For cc2540 the image type bit picks the path: B only records a version from
                    // bytes 4-5, while A checks the payload checksum, which start() requires.
                    imageType=ByteUtils.getImageType(rValue);
                    if (imageType.equals("B")) {
                        version=parseVersion(rValue);
                    } else {
                        verifyOk = verifyChecksum(rValue);
                    }
                } else if (firmwareType.equals("cc2640")) {
                    imageType="A";
                    // cc2640 images are always treated as type A, with the version taken from
                    // bytes 0-1 and the checksum checked.
                    version=parseBleVersion(rValue);
                    verifyOk = verifyChecksum(rValue);
                }

                // Called for any type; an unmatched type keeps the previous imageType and version.
                progressListener.onImageInfo(firmwareType,imageType,version);



            } else {
                // A payload shorter than 10 bytes fails and resets the session.
                errMsg = "error";
                progressListener.onFailure(errMsg);
                reset();
            }
        } else if (FirmwareUpdater.blockUuid.equals(characteristic.getUuid().toString())) {

            byte[] progressBytes = characteristic.getValue();

            // The block number is little-endian in bytes 0-1: 0x2C, 0x01 gives 300.
            int recNo = ByteUtils.hexPairToInt(progressBytes[1], progressBytes[0]);
            switch (phase) {
                case 0:
                    // Block 0 starts or restarts the stream: block 0 is written here, and progress
                    // 1 lets the next write callback send block 1.
                    if (recNo == 0) {
                        if (ready) {
                            step = 0;
                            progress = 1;

                            reply = true;
                            writeBlock(0);
                        }
                    } else if (ready && nextBlockBak == recNo && reply) {
                        // A nonzero number equal to the previous one, while reply is true, is
                        // taken as a request to resend from that block; the next onWrite rewinds
                        // progress to it.
                        reply = false;
                        nextBlock = recNo;
                    }
                    // Stored for every block notification in phase 0, even when not ready.
                    nextBlockBak = recNo;
                    break;
                case 1:
                    // In phase 1 each notification names the block to write directly; the codes
                    // past the last block (0xFFFF, 0xFFFE, 0xFFF1) are statuses, handled below.
                    if (ready && recNo < blocks) writeBlock(recNo);
                    break;

            }
            // Every block notification is broadcast with its number, whatever the phase or state.
            Intent intent = new Intent("action.speed.of.progress.oad");
            intent.putExtra("qnuber", recNo);
            context.sendBroadcast(intent);

            // cc2540 is complete once writing has stopped and the device reports the last block or
            // beyond; with 500 blocks that means recNo 499 or more. Phase 1 never sets step to 0,
            // so there only recNo matters.
            if (firmwareType.equals("cc2540")) {
                if (step == -1 && recNo > 0 && blocks > 0 && recNo >= blocks - 1) {

                    progressListener.onComplete();
                    reset();
                }
            } else if (firmwareType.equals("cc2640")) {
                // cc2640 ends only on the status codes, and each one requires step -1 and a
                // positive block count.
                if (step == -1 && blocks > 0 && recNo == 0xFFFF) {

                    progressListener.onComplete();
                    reset();
                } else if (step == -1 && blocks > 0 && recNo == 0xFFFE) {
                    errMsg = "File CRC checksum error!";
                    progressListener.onFailure(errMsg);
                    reset();
                } else if (step == -1 && blocks > 0 && recNo == 0xFFF1) {
                    errMsg = "OAD Fail!";
                    progressListener.onFailure(errMsg);
                    reset();
                }
            }
        }
    }

    /**
     * Starts at 0xFF and XORs in every byte, except that byte 4 is replaced by 0x0F and byte 9 by
     * 0xF0. Since 0xFF ^ 0x0F ^ 0xF0 is 0, the check passes only when byte 4 equals the XOR of all
     * bytes other than 4 and 9.
     */
    public boolean verifyChecksum(byte[] data) {
        if (data.length < 10)
            return false;
        byte checksum = bitMask(0, 8);
        for (int i = 0; i < data.length; i++) {
            checksum ^= (i == 4) ? bitMask(0, 4) : ((i == 9) ? bitMask(4, 8) : data[i]);
        }
        return (checksum == data[4]);
    }


    /**
     * Bytes 4-5 are read as four decimal digits, one per nibble: 0x12, 0x34 gives 12.34, held as a
     * float. Fewer than 8 bytes give -1.
     */
    public float parseVersion(byte[] images) {
        float version = -1;
        if (images.length >= 8) {

            double v = ((images[4] & 0xF0) >> 4) * 10 + (images[4] & 0x0F)
                    + ((images[5] & 0xF0) >> 4) * 0.1 + (images[5] & 0x0F) * 0.01;
            version = (float) v;
        }
        return version;
    }

    /**
     * Same nibble decoding as parseVersion, taken from bytes 0-1.
     */
    public float parseBleVersion(byte[] images) {
        float version = -1;
        if (images.length >= 8) {
            double v = ((images[0] & 0xF0) >> 4) * 10 + (images[0] & 0x0F)
                    + ((images[1] & 0xF0) >> 4) * 0.1 + (images[1] & 0x0F) * 0.01;
            version = (float) v;
        }
        return version;
    }

    /**
     * Short payloads give 0, which makes the type "cc0", matching neither known family.
     */
    public int parseChipNumber(byte[] images) {
        if (images.length < 10)
            return 0;
        return ByteUtils.hexPairToInt(images[6], images[7]);
    }

    /**
     * Reads the first 16 bytes of the image: version from bytes 4-5 and length from bytes 6-7,
     * both little-endian, and the UID from bytes 8-11. Returns false on an I/O error, leaving the
     * previous values.
     */
    public boolean readHeader(String filePathName) {
        try {
            File file = new File(filePathName);
            InputStream ins = new FileInputStream(file);

            ins.read(headerBuffer, 0, headerBuffer.length);
            ins.close();

            imageVersion = ByteUtils.bytesToShort(headerBuffer[5], headerBuffer[4]);
            imageLength = ByteUtils.bytesToShort(headerBuffer[7], headerBuffer[6]);

            System.arraycopy(headerBuffer, 8, imageUid, 0, 4);

        } catch (IOException e) {
            return false;
        }
        return true;
    }



    public void sendImageHeader(BluetoothGattCharacteristic oadChar) {
        if (gatt == null)
            return;
        byte[] oadIdentifyMessage = null;
        if (firmwareType.equals("cc2540")) {
            if (readHeader(filePath)) {
                // infoSize 8 makes this message 12 bytes: version, length and UID fill bytes 0-7,
                // and bytes 8-11 stay zero.
                oadIdentifyMessage = new byte[infoSize + 2 + 2];
                oadIdentifyMessage[0] = ByteUtils.lowByte(imageVersion);
                oadIdentifyMessage[1] = ByteUtils.highByte(imageVersion);
                oadIdentifyMessage[2] = ByteUtils.lowByte(imageLength);
                oadIdentifyMessage[3] = ByteUtils.highByte(imageLength);
                System.arraycopy(imageUid, 0, oadIdentifyMessage, 4, 4);
            }
        } else if (firmwareType.equals("cc2640")) {
            // The cc2640 message is 17 bytes: the file CRC little-endian, fixed bytes, the length
            // blocks * 4 little-endian (500 blocks gives 2000, bytes 0xD0, 0x07), more fixed
            // bytes, and a last byte of 0 for deep mode or 1 otherwise.
            short crc = (short) new CrcCalculator(filePath).calculateCrc();
            oadIdentifyMessage = new byte[17];
			


            oadIdentifyMessage[0] = ByteUtils.lowByte(crc);
            oadIdentifyMessage[1] = ByteUtils.highByte(crc);
            oadIdentifyMessage[2] = (byte) (0xFF & 0xFF);
            oadIdentifyMessage[3] = (byte) (0xFF & 0xFF);
            oadIdentifyMessage[4] = (byte) (0x00);
            oadIdentifyMessage[5] = (byte) (0x00);
            oadIdentifyMessage[6] = ByteUtils.lowByte((short) (blocks * 4));
            oadIdentifyMessage[7] = ByteUtils.highByte((short) (blocks * 4));
            oadIdentifyMessage[8] = (byte) (0x45);
            oadIdentifyMessage[9] = (byte) (0x45);
            oadIdentifyMessage[10] = (byte) (0x45);
            oadIdentifyMessage[11] = (byte) (0x45);
            oadIdentifyMessage[12] = (byte) (0x00);
            oadIdentifyMessage[13] = (byte) (0x04);
            oadIdentifyMessage[14] = (byte) (0x01);
            oadIdentifyMessage[15] = (byte) (0xFF);
            if (isDeep) {
                oadIdentifyMessage[16] = (byte) 0;
            } else {
                oadIdentifyMessage[16] = (byte) 1;
            }

        }

        // Nothing is written for an unmatched type or a failed header read.
        if (oadChar != null && oadIdentifyMessage != null) {
            oadChar.setValue(oadIdentifyMessage);
            gatt.writeCharacteristic(oadChar);
        }
    }

    /**
     * Writes a text command and reports it through onOadCommandSent; returns without the callback
     * when gatt or oadChar is missing.
     */
    public void sendOadCommand(BluetoothGattCharacteristic oadChar, FirmwareCallback progressListener) {
        if (gatt == null || oadChar == null)
            return;
        oadChar.setValue("AT+OAD");
        gatt.writeCharacteristic(oadChar);
        progressListener.onOadCommandSent();
    }

    /**
     * Same as sendOadCommand, with the deep-mode text.
     */
    public void sendOadDeepCommand(BluetoothGattCharacteristic oadChar, FirmwareCallback progressListener) {
        if (gatt == null || oadChar == null)
            return;
        oadChar.setValue("AT+OADDEEP");
        gatt.writeCharacteristic(oadChar);
        progressListener.onOadCommandSent();
    }


    /**
     * Must follow the identify notification, because it compares firmwareType with the parsed one.
     * Type A sends the header to targetCccdCh and sets ready only when the checksum passed. Type B
     * writes the command to targetStolCh and leaves ready false.
     */
    public void start(String filePath, int phase, int blocks, boolean isDeep, String firmwareType, FirmwareCallback upgrader,BluetoothGattCharacteristic targetCccdCh,BluetoothGattCharacteristic targetStolCh) {
        this.filePath = filePath;
        this.phase = phase;
        this.blocks = blocks;
        this.isDeep=isDeep;
        if (this.firmwareType.equals(firmwareType)) {
            if (imageType.equals("A")) {
                if (verifyOk) {
                    sendImageHeader(targetCccdCh);
                    ready = true;
                } else {
                    String errmsg = "Upgrade failed!";
                    upgrader.onFailure(errmsg);
                    reset();
                }

            } else if (imageType.equals("B")) {
                if (isDeep) sendOadDeepCommand(targetStolCh, upgrader);
                else sendOadCommand(targetStolCh,upgrader);
            }
        } else {
            if (upgrader == null) {
                return;
            }
            String errmsg = "Unrecognized firmware type!";
            upgrader.onFailure(errmsg);
            reset();
        }
    }
}
