/*
 * Form-backed pre-use check job whose plant number and asset type are bound to SmartForm fields by
 * the annotation identifiers. The raw job_preuse definition returned by getResourceFile is what
 * Common.getSmartFormFromJob loads.
 */
package uk.co.elririx.smarttorque.objects;

import com.google.gson.annotations.Expose;

import uk.co.elririx.smartforms.annotations.SmartFormClass;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smarttorque.R;
import uk.co.elririx.smarttorque.base.BaseTorqueJob;

@SmartFormClass("616deba8-b15f-44d5-905f-e6ff30734016")
public class JobPreUseCheck extends BaseTorqueJob {

    @SmartFormField("e8c6e565-2910-4ba5-8fc4-403d92dfe4f2")
    @Expose
    public String PlantNumber;

    @SmartFormField("72eb5e91-a506-4708-a3e7-88c032d11cc5")
    @Expose
    public String AssetType;

    @Override
    public int getResourceFile() {
        return R.raw.job_preuse;
    }
}
