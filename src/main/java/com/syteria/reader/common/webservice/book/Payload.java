/*
 * Plain holder for a type code with digest and data byte arrays.
 */
package com.syteria.reader.common.webservice.book;

public class Payload {

    public int type;
    public byte[] digest;
    public byte[] data;

}
