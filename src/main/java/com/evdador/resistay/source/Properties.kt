/*
 * Holds two mutable server base-URL strings that can be reassigned at runtime.
 */
package com.evdador.resistay.source

object Properties {
    var SERVER_URLs8 = "http://server-one.example/api/"
    var SERVER_URLpr = "http://server-two.example/api/"
}
