package uk.co.elririx.smarttorque.base;

import com.google.gson.annotations.Expose;
import com.hypertrack.hyperlog.HyperLog;

import java.io.Serializable;
import java.util.Arrays;

import uk.co.elririx.cpjobmanager.BaseJob;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smarttorque.objects.Common;

/**
 * Base Job class that other models can inherit from
 */
public abstract class BaseTorqueJob extends BaseJob {
    @SmartFormField("a83ca546-b08e-4eb2-a2b1-1c82658f9311")
    @Expose
    public String JobReference = "";

    @SmartFormField("62254c4b-a0bc-4642-bb5a-7975e59eb46c")
    @Expose
    public int NumberOfBolts = 0;

    @SmartFormField("e73cbfa0-4775-4032-8677-985a185ac612")
    @Expose
    public float TorqueValue = 0;

    @SmartFormField("c87b6718-f69a-4a50-850d-586746bbb9bd")
    @Expose
    public String OverTorqueReason = "";

    @Expose
    public boolean HasPhoto;

    @Expose
    public String LoggerId;

    @Expose
    public TorqueResult[] TorqueValues;

    @Expose
    public float Tolerance = 4.0f / 100; // default - 4%

    /**
     * Constructor
     */
    public BaseTorqueJob() {
        // override default values
        this.TorqueValue = 24.0f;
    }

    /**
     * Add a captured torque value to the job
     * @param value measured torque
     * @param index index of the bolt
     * @param conformant whether the value is within tolerance
     */
    public void addTorqueValue(float value, int index, boolean conformant) {
        TorqueResult result = new TorqueResult(value, index, conformant);
        if (this.TorqueValues == null) {
            HyperLog.v(Common.TAG, String.format(".addTorqueValue: Add first torque value - %s", result.toString()));
            this.TorqueValues = new TorqueResult[] { result };
        } else {
            HyperLog.v(Common.TAG, String.format(".addTorqueValue: Add next torque value - %s", result.toString()));
            TorqueResult[] newTorqueValues = new TorqueResult[this.TorqueValues.length + 1];

            System.arraycopy(this.TorqueValues, 0, newTorqueValues, 0, this.TorqueValues.length);
            newTorqueValues[newTorqueValues.length - 1] = result;

            this.TorqueValues = newTorqueValues;
        }

        HyperLog.v(Common.TAG, String.format(".addTorqueValue: Torque values: %s", Arrays.toString(this.TorqueValues)));
    }

    /**
     * Returns the number of torque values captured so far
     */
    public int torqueValuesCaptured() {
        return this.TorqueValues != null ? this.TorqueValues.length : 0;
    }

    /**
     * Returns the minimum torque value allowed by tolerance
     */
    public float getMinimumTorque() {
        return this.TorqueValue - (this.TorqueValue * this.Tolerance);
    }

    /**
     * Returns the maximum torque value allowed by tolerance
     */
    public float getMaximumTorque() {
        return this.TorqueValue + (this.TorqueValue * this.Tolerance);
    }

    /**
     * Returns true if all torque values have been captured
     */
    public boolean allBoltsTorqued() {
        int boltsTorqued = torqueValuesCaptured();
        HyperLog.v(Common.TAG, String.format(".allBoltsTorqued: NumberOfBolts=%d, torqueValuesCaptured=%d", NumberOfBolts, boltsTorqued));
        return NumberOfBolts > 0 && boltsTorqued > 0 && boltsTorqued >= NumberOfBolts;
    }

    /**
     * Returns true if any of the captured torque values are non-conformant
     */
    public boolean anyBoltsNonConformant() {
        for (TorqueResult torqueValue : this.TorqueValues) {
            if (!torqueValue.Conformant) {
                return true;
            }
        }
        return false;
    }

    /**
     * String representation
     */
    @Override
    public String toString() {
        return String.format("Target %.2f N⋅m ± %d%% (%.02f N⋅m ~ %.02f N⋅m)", this.TorqueValue, (int)(this.Tolerance * 100), this.getMinimumTorque(), this.getMaximumTorque());
    }

    public abstract int getResourceFile();

    public class TorqueResult implements Serializable {
        @Expose
        public float Value;

        @Expose
        public int BoltIndex;

        @Expose
        public boolean Conformant;

        public TorqueResult() {
        }

        public TorqueResult(float value, int index, boolean conformant) {
            this.Value = value;
            this.BoltIndex = index;
            this.Conformant = conformant;
        }

        @Override
        public String toString() {
            return String.format("Bolt %d @ %.2f", this.BoltIndex, this.Value);
        }
    }
}
