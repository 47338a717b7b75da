/*
 * Config whose isEnabled returns false and whose JSON comes from BaseConfig.build with "cashier"
 * and "main".
 */
package app.dratelor;

import org.json.JSONException;
import org.json.JSONObject;

public class CashierConfig extends BaseConfig {
  @Override
  public boolean isEnabled() {
    return false;
  }
  
  @Override
  public JSONObject buildConfig() throws JSONException {
    return build("cashier", "main");
  }
}
