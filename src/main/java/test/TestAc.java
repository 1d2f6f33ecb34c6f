/*
 * Implements the client action callbacks as pure tracing: each of the four methods prints its name
 * and flushes standard output so the line shows at once, and action also prints the request it is
 * given.
 */
package test;

import com.brivavia.ikernel.MSGenServer;
import com.brivavia.ikernel.MSIClientAction;

public class TestAc implements MSIClientAction
{
 public void action(Object request)
 {
   System.out.println("action de TestAc " + request);
   System.out.flush();
 }

 public void starting(MSGenServer serv, MSGenServer.MSClient entorno) throws Exception
 {
   System.out.println("starting de TestAc");
   System.out.flush();
 }

 public void ending()
 {
   System.out.println("ending de TestAc");
   System.out.flush();
 }

 public void ready()
 {
   System.out.println("ready de TestAc");
   System.out.flush();
 }
}
