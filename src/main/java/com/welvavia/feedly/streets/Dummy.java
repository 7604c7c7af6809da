package com.welvavia.feedly.streets;

/**
 * A placeholder service: it has the inherited lifecycle only.
 */
public class Dummy extends Service {
}
