/*
 * Turns the text of a hex program file into the list of 64-byte blocks to send. Each line is
 * parsed into a HexDataLine, and the bytes are laid over 64-byte windows starting at 0x0800, with
 * gaps filled by 0xFF. Windows left entirely 0xFF are dropped. After construction, callers read
 * the block count, data, address and CRC by index.
 */
package com.velvevex.smartlock.UtopicApi;

import java.util.ArrayList;

public class UpdateDataManager {
    private final int START_ADDRESS = 0x0800;

    private ArrayList<HexDataLine> Lines = new ArrayList<HexDataLine>();
    private ArrayList<ProgramDataBlock> Blocks = new ArrayList<ProgramDataBlock>();

    public UpdateDataManager(String data) {
        // split drops trailing empty strings, so a final newline is harmless, but an empty line in
        // the middle makes the HexDataLine constructor throw.
        String[] lines = data.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Lines.add(new HexDataLine(lines[i]));
        }

        linesToBlocks();
    }

    private void linesToBlocks() {
        // end is one past the highest byte address of any record and is never below 0x0800; bytes
        // at addresses under 0x0800 fall into no block.
        int end = START_ADDRESS;
        for (HexDataLine line : Lines) {
            end = Math.max(end, line.StartAddress + line.DataByte.length);
        }
        // Example: one 16-byte record at 0x0810 gives end 0x0820, so a single block covering
        // 0x0800..0x083F is built, with the data at offsets 0x10..0x1F.
        for (int j = 0; START_ADDRESS + j * 64 < end; j++) {
            // init block data
            byte[] data = new byte[64];

            // init byte format
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) 0xFF;
            }

            // generate block data
            int currentStart = START_ADDRESS + j * 64;
            int currentEnd = currentStart + 64;

            // Where addresses repeat, later lines overwrite earlier ones.
            for (int i = 0; i < Lines.size(); i++) {
                HexDataLine line = Lines.get(i);

                for (int k = 0; k < line.DataByte.length; k++) {
                    int address = line.StartAddress + k;
                    if (address >= currentStart && address < currentEnd) {
                        data[address - currentStart] = line.DataByte[k];
                    }
                }
            }

            ProgramDataBlock block = new ProgramDataBlock(currentStart, data);
            Blocks.add(block);
        }

        // remove blank blocks
        for (int i = 0; i < Blocks.size(); i++) {
            ProgramDataBlock block = Blocks.get(i);
            boolean isBlank = true;

            byte[] data = block.GetByteData();
            for (int j = 0; j < data.length; j++) {
                if (data[j] != (byte) 0xFF) {
                    isBlank = false;
                    break;
                }
            }

            if (isBlank) {
                Blocks.remove(i);
                // Stepping back after a removal keeps the block that shifted into index i from
                // being skipped.
                i--;
            }
        }
    }

    /**
     * Indexes refer to the filtered list, so i runs from 0 to getBlockCount() - 1, and the block
     * addresses may have gaps between them.
     */
    public byte[] getBlockData(int i) {
        return Blocks.get(i).GetByteData();
    }

    public int getBlockStartAdress(int i) {
        return Blocks.get(i).StartAddress;
    }

    public int getCrcOfBlock(int i) {
        return Blocks.get(i).getCrc();
    }

    public int getBlockCount() {
        return Blocks.size();
    }
}
