package cn.pelmeno.db.exception;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.pelmeno.db.log.KnowallException;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExceptionDataTest {

    @Test
    void sqlMessagesAreParsed() {
        var tooLong = new SQLDataTooLongException("Data too long for column 'name_' at row 1", "t", "insert");
        assertEquals("name_", tooLong.getColumn());
        assertArrayEquals(new String[] { "command: insert", "table: t", "column: name_" }, tooLong.getData());
        assertNull(new SQLDataTooLongException("other", "t", "insert").getColumn());

        var duplicate = new SQLDuplicateEntryException("Duplicate entry 'a-1' for key 'PRIMARY'", "t", "insert");
        assertEquals("a-1", duplicate.getEntry());
        assertEquals("PRIMARY", duplicate.getKey());
        assertEquals("index: PRIMARY", duplicate.getData()[2]);
    }

    @Test
    void knowallItems() {
        var e = new KnowallException("x");
        e.add(null, 1).addMapOf("id", 5, "name", null);
        assertEquals(List.of("null", "1", "id: 5", "name: null"), e.getItems());
        for (int i = 0; i < 10; i++)
            e.add(i);
        assertEquals(10, e.getItems().size());
        assertEquals("5", e.getItems().get(9));
        assertThrows(RuntimeException.class, () -> new KnowallException().addMapOf("id"));
    }

    @Test
    void queueTimeoutFromSetting() {
        assertEquals(3000, QueueTimeoutException.Timeout);
        var e = new QueueTimeoutException(ExceptionDataTest.class, "in", 3500);
        assertArrayEquals(new Object[] { "ExceptionDataTest", "in", "3500" }, e.getData());
    }
}
