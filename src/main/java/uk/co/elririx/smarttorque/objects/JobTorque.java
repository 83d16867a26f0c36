/*
 * Form-backed torque job binding product and location to SmartForm fields by identifier. The raw
 * job_torque resource supplies the form definition that Common.getSmartFormFromJob loads for it.
 */
package uk.co.elririx.smarttorque.objects;

import com.google.gson.annotations.Expose;

import uk.co.elririx.smartforms.annotations.SmartFormClass;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smarttorque.R;
import uk.co.elririx.smarttorque.base.BaseTorqueJob;

@SmartFormClass("252f7345-2378-41ea-8802-ec470d92cb7e")
public class JobTorque extends BaseTorqueJob {
    @SmartFormField("e609a2e4-ed96-43a5-b72e-8c37e487170a")
    @Expose
    public String Product;

    @SmartFormField("135a7925-1515-437c-ad3c-aebf04c52d0d")
    @Expose
    public String Location;

    @Override
    public int getResourceFile() {
        return R.raw.job_torque;
    }
}
