package com.velrevio;

/**
 * An entry that ItemStore keeps for the process.
 */
public class Item {
}
