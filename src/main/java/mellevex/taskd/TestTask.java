/*
 * Test script that accepts any arguments and lists "System" as its only resource. It runs for at
 * least 200 seconds, 20000 logged steps of 10 ms sleep each, then returns 1.
 */
package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TestTask extends IMScript {

  @Override
  protected boolean parseArguments(String[] args,Properties props) {
    return true;
  }

  @Override
  protected int runCommand(Properties props,int retriesSoFar,IMScriptContext scriptContext) {
    for(int i=0; i<20000; i++) {
      int j= i / 3;
      // i + j - j equals i, so the log shows the step counter.
      Helper.DEBUG("NewTaskd: TestTask running... " + (i+j-j));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return 1;
  }

  @Override
    protected List<String> getResources(Properties props) {
    ArrayList<String> resources = new ArrayList<String>();
    resources.add("System");
    return resources;
  }
}
