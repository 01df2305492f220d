package com.belvotor.lagublackpinklengkap;

/**
 * How tracks are played. Audio482495 streams them through AudioService; no other type exists in
 * this app.
 */
enum PlayerType {
    STREAM
}
