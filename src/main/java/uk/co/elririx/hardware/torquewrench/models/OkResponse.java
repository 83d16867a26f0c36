package uk.co.elririx.hardware.torquewrench.models;

/**
 * This class represents response from torque wrench that is as simple as OK response.
 */
public final class OkResponse
{

}
