package uk.co.elririx.cpbluetoothandroid;

public final class R {
    private R() {}
}
