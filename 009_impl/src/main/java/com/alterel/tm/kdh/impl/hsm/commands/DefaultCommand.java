package com.alterel.tm.kdh.impl.hsm.commands;

import com.alterel.tm.common.utils.HexUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Builds a command as a byte array: two ASCII name bytes, then payloads in the order they are
 * added. getCommand and toString rely on the name being the first two bytes.
 */
public class DefaultCommand {
    private byte[] body;
    
    /**
     * Добавляет элемент данных в тело команды
     * @param payload данные; <code>null</code> игнорируется
     */
    private void appendPayload(byte[] payload) {
        if(payload == null) return;
        byte[] newPayload = Arrays.copyOf(body, body.length + payload.length);
        System.arraycopy(payload, 0, newPayload, body.length, payload.length);
        body = newPayload;
    }
    
    /**
     * Создает экземпляр команды. В теле команды только название
     * @param command имя команды
     */
    public DefaultCommand(String command) {
        this(command, (byte[]) null);
    }
    
    /**
     * Создает экземпляр команды. В теле команды первый элемент - имя команды, остальные - указанные данные
     * @param command имя команды
     * @param payload данные, добавляемые к имени команды
     */
    public DefaultCommand(String command, byte[] payload) {
        // This value is replaced on success. With a bad name the constructor throws instead.
        body = new byte[2];
        // The name must be exactly two characters. Null or any other length throws
        // IllegalArgumentException.
        if(command != null && command.length() == 2) {
            body = toASCII(command);
            appendPayload(payload);
        } else {
            throw new IllegalArgumentException("Incorrect command");
        }
    }
    
    /**
     * Создает экземпляр команды. В теле команды первый элемент - имя команды, второй - заданные данные
     * @param command имя команды
     * @param payload данные в виде ASCII строки
     */
    public DefaultCommand(String command, String payload) {
        // A null payload string fails inside toASCII before the byte constructor is reached.
        this(command, toASCII(payload));
    }
    
    /**
     * Добавляет данные в тело команды в виде ASCII строки
     * @param s ASCII строка
     */
    public void addPayload(String s) {
        addPayload(toASCII(s));
    }
    
    /**
     * Конвертирует ASCII строку в массив байт
     * @param s ASCII строка
     * @return массив байт ASCII
     */
    private static byte[] toASCII(String s) {
        try {
            // Characters outside ASCII are replaced by the charset's substitute byte, not
            // rejected. The catch only covers an unknown charset name.
            return s.getBytes("ASCII"); 
        } catch (UnsupportedEncodingException e) {
            // Will never happened
            throw new IllegalArgumentException(s + " is not an ASCII sequence");
        }
    }
    
    /**
     * Добавляет данные в тело команды в виде массива байт
     * @param payload данные; <code>null</code> игнорируется
     */
    public void addPayload(byte[] payload) {
        appendPayload(payload);
    }
    
    /**
     * Получает команду в виде массива байт для посылки на сервер
     * @return тело команды
     */
    public byte[] getBytes() {
        // Returns the internal array itself, so changes made by the caller alter the command.
        return body;
    }
    
    /**
     * Получает строковое представление имени команды
     * @return команда в виде ASCII строки
     */
    public String getCommand() {
        // The name bytes are decoded with the platform default charset.
        return new String(this.body, 0, 2);
    }
    
    @Override
    public String toString() {
        // The payload is shown as hex because it may hold binary data.
        return "DefaultCommand " 
                + getCommand() 
                + " " 
                + HexUtils.toHex(Arrays.copyOfRange(body, 2, body.length));
    }
}
