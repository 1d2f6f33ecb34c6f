/*
 * Runs a server built with this class in both the factory and the server role, then waits for
 * console input before shutting it down. The callbacks print a trace line and flush. getRequest
 * also pauses five seconds and returns the current time in milliseconds as a decimal string, and
 * create also returns a new TestAc.
 */
package test;

import com.brivavia.ikernel.MSGenServer;
import com.brivavia.ikernel.MSIActionFactory;
import com.brivavia.ikernel.MSIClientAction;
import com.brivavia.ikernel.MSIServer;

public class Test implements MSIActionFactory, MSIServer
{
 public void runInicio() throws Exception
 {
   System.out.println("runInicio de Test");
   System.out.flush();
 }

 public Object getRequest() throws Exception
 {
   System.out.println("getRequest de Test inicio");
   System.out.flush();
   Thread.sleep(5000);
   System.out.println("getRequest de Test fin");
   System.out.flush();
   return Long.toString(System.currentTimeMillis());
 }

 public void finaliza(Exception e)
 {
   System.out.println("finaliza de Test");
   System.out.flush();
 }

 public MSIClientAction create() throws Exception
 {
   System.out.println("create de Test");
   System.out.flush();
   return new TestAc();
 }

 public static void main(String[] args)
 {
   try
   {
     Test t = new Test();
     System.out.println("creado Test");
     System.out.flush();
     MSGenServer s = new MSGenServer(2,5,t,t, "TestWorker", null);
     System.out.println("creado Server");
     System.out.flush();
     s.start();
     System.out.println("iniciado server");
     System.out.flush();
     // Blocks until one byte arrives on standard input or the stream ends, so the server keeps
     // running until then.
     System.in.read();
     s.finaliza();
   }
   catch (Exception ex)
   {
     ex.printStackTrace();
   }
 }
}
