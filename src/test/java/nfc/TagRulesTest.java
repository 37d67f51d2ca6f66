package nfc;

import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nfc.tech.MemoryLayout;
import nfc.tech.NTAG212;
import nfc.tech.Ntag213;
import support.Tags;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules of the tag jobs: what fits a tag, which tech a tag is, who may read and write its pages. */
class TagRulesTest {
    private final Tags tags = new Tags();

    @AfterEach
    void stop() {
        tags.stop();
    }

    @Test
    void checkWriteTellsWhyRecordsCannotBeWritten() {
        tags.watch(0);
        MifareTag tag = tags.tap(0, Tags.blank("ntag213.bin"));
        assertEquals(MifareTag.WriteCheck.OK, tag.checkWrite(144));
        assertEquals(MifareTag.WriteCheck.SIZE_TOO_SMALL, tag.checkWrite(145));
        assertEquals(MifareTag.WriteCheck.INCOMPATIBLE_TECH, new MifareTag(null).checkWrite(10));
    }

    @Test
    void theTechComesFromTheAtrThenFromGetVersion() {
        assertEquals("kTechMifareClassic1k", MemoryLayout.buildTechInfo(new byte[]{0x00, 0x01}, null).get("kCardTech"));
        assertEquals("kTechMifareClassic4k", MemoryLayout.buildTechInfo(new byte[]{0x00, 0x02}, null).get("kCardTech"));
        assertEquals("kTechFelica212k", MemoryLayout.buildTechInfo(new byte[]{(byte) 0xF0, 0x11}, null).get("kCardTech"));
        HashMap<String, Object> unknown = MemoryLayout.buildTechInfo(new byte[]{0x12, 0x34}, null);
        assertEquals("kTechUnknown", unknown.get("kCardTech"));

        tags.watch(0);
        assertEquals("kTechNTAG216", tags.tap(0, Tags.ntag(231)).getTech());
        MifareTag tag = tags.readAll();
        assertEquals(232, tag.getPages().size(), "reads of four pages, the last one rolling over to page 0");
        assertEquals(MifareTag.ProtectionStatus.NOT_PROTECTED, tag.getProtectionStatus());
    }

    @Test
    void pagesAreLockedOrPasswordProtectedAsTheirBytesSay() {
        byte[] memory = Tags.blank("ntag213.bin");
        assertEquals(1, Ntag213.getAccessCondition(memory, 0));
        assertEquals(3, Ntag213.getAccessCondition(memory, 4));
        assertEquals(4, Ntag213.getAccessCondition(memory, 43));

        memory[10] = 0x10;                          // static lock bit of page 4
        assertEquals(1, Ntag213.getAccessCondition(memory, 4));
        memory[10] = 0x00;
        memory[160] = 0x01;                         // dynamic lock bit of pages 16 and 17
        assertEquals(1, Ntag213.getAccessCondition(memory, 17));
        assertEquals(3, Ntag213.getAccessCondition(memory, 18));

        memory[167] = 0x05;                         // AUTH0: pages from 5 on need the password to be written
        assertEquals(3, Ntag213.getAccessCondition(memory, 4));
        assertEquals(5, Ntag213.getAccessCondition(memory, 5));
        memory[168] = (byte) 0x80;                  // PROT: and to be read
        assertEquals(6, Ntag213.getAccessCondition(memory, 5));
        assertEquals(7, Ntag213.getAccessCondition(memory, 17));

        byte[] ntag212 = new byte[164];
        ntag212[151] = 0x10;                        // NTAG212 AUTH0: the password from page 16 on
        assertEquals(3, NTAG212.getAccessCondition(ntag212, 4));
        assertEquals(5, NTAG212.getAccessCondition(ntag212, 16));
    }
}
