package net.sytaza.androidwifi;

final public class R {

    private R() {}

}
