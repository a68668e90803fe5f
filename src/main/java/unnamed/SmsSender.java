/*
 * Sends a text message on a background thread and reports the outcome through a MenuRange
 * callback.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender
{

    
    public static void send(MenuRange menu, String text, String address)
    {
        // The send runs on its own thread, so the caller returns as soon as the thread starts
        // instead of waiting for delivery.
        Thread sender = new Thread()
        {
                private final String recipient = address;
                private final String body = text;
                private final MenuRange callback = menu;

            public void run()
            {
                try
                {
                    MessageConnection connection =
                            (MessageConnection)Connector.open(
                               new StringBuffer("sms://")             
                                      .append(recipient)
                                      .toString());
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(body);
                    connection.send(message);
                    connection.close();
                    // selectStart reports success; any exception from opening, building or sending
                    // the message leads to selectEnd instead.
                    callback.selectStart();

                } catch (Exception e)
                {                    
                    callback.selectEnd();
                }
            }
        };
        sender.start();
    }

    
}
