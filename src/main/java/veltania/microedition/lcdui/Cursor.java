/*
 * Canvas base that lets keys stand in for a pointer: a hotkey toggles cursor mode, in which arrow
 * keys move a cursor image by steppix pixels. In that mode the move key starts and ends a drag,
 * and the select key sends a pointer press and release at the cursor. Outside cursor mode every
 * key event goes to the capitalised KeyPressed, KeyReleased and KeyRepeated hooks, as do presses
 * of unconfigured keys in cursor mode. paint calls the Paint hook before drawing the overlay, and
 * key codes, icon name and step come from config.txt through Config, with built-in defaults.
 */
package veltania.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cursor extends Canvas{
   private boolean cursorMode = false;
   private boolean pressed = false;      //当区域抓到时，此将拖动器设为TRUE
   private Image   cur = null;           //存储光标用的图片
   private int     curx=0,cury=0;        //记录光标的位置
   private boolean firsts = false;       //对于唯一一个PRESSED操作的判断
   private Config  config = new Config();     //读取设置的对象
   private int     hotkey,movekey,selectkey,upkey,downkey,leftkey,rightkey,steppix;    //键盘操作键
   private Font    font;
   private String  icon;                     //指示拖动符号的图片文件名
   private int     oldx,oldy;                //拖动前的坐标记录
   private int     bx,by,bw,bh;
   public Cursor()
   {
     String filename = "/veltania/microedition/lcdui/config.txt";
     config.loadTxt(filename);
     icon  = config.getStringVal("icon","cursor.png");         //读取指示拖动用的图片文件名
     movekey = config.getIntVal("movekey",35);                 //读取拖动关键键
     hotkey = config.getIntVal("hotkey",42);                   //读取激活关键键
     selectkey = config.getIntVal("selectkey",-5);             //读取选择键
     font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);    //获取Font类
     upkey  = config.getIntVal("upkey",-1);                //读取向上关键
     downkey  = config.getIntVal("downkey",-2);            //读取向下关键
     leftkey  = config.getIntVal("leftkey",-3);            //读取向左关键
     rightkey = config.getIntVal("rightkey",-4);           //读取向右关键
     oldx =0; oldy = 0;      //记录起始位置
     bw = 140;
     bh = 120;
     steppix = config.getIntVal("steppix",10);         //读取每次滚动的像素数
     // If the icon fails to load, the exception is ignored and cur stays null.
     try{
       cur = Image.createImage("/veltania/microedition/lcdui/"+icon);
     }catch(java.io.IOException e){}
   }
   protected void Paint(Graphics g){};     //基本画面的成员
   public void paint(Graphics g)
     {
       this.Paint(g);
       // The clip is reset to the whole canvas after the Paint hook so the overlay is never cut by
       // a clip the hook left.
       g.setClip(0,0,this.getWidth(),this.getHeight());
       if (this.cursorMode){
         // Until the first select press sets firsts, a 140x120 grey box centred on the canvas
         // shows the message, each character drawn over a one-pixel dark shadow. Lines wrap on
         // '\r' or '\n', or once x comes within one wide character of the right edge; on a
         // 176-pixel canvas bx is 18, so text starts at x = 20.
         if (firsts == false){
           String txt = "Programming: Acme Works download more software, please visit http://acme.example  http://news.example";
           char[]c = txt.toCharArray();
           int x,y;
           bx = (this.getWidth()-bw)/2;
           by = (this.getHeight()-bh)/2;
           x = bx+2;
           y = by+2;
           g.setColor(0x7B7B7B);
           g.fillRect(bx, by, bw, bh);
           g.setColor(0x000000);
           g.drawRect((this.getWidth()-bw)/2,(this.getHeight()-bh)/2,bw,bh);
           for(int i = 0;i<c.length;i++){
             g.setColor(0x00000);
             g.drawChar(c[i],x+1,y+1,0);
             g.setColor(0xFFFFFF);
             g.drawChar(c[i],x,y,0);
             x+=font.charWidth(c[i])+2;
             if ((c[i]=='\r')||(c[i]=='\n')){x=bx+2;y+=font.getHeight();}
             if (x>=bx+bw-font.charWidth('发'))
                 {x = bx+2;y+=font.getHeight();}
           }
         }
           g.drawImage(cur,curx,cury,0);
         // While a drag is active, a red banner across the top shows the drag hint.
         if (pressed)
        {
         g.setColor(0xFF0000);
         g.fillRect(0,0,this.getWidth(),font.getHeight()+2);
         g.setColor(0xFFFF00);
         g.drawString("Move cursor to drag the screen",20,1,0);
        }
       }
     };
   protected void KeyPressed(int keyCode){};
   protected void KeyReleased(int keyCode){};
   protected void KeyRepeated(int keyCode){};

   public void keyRepeated(int keyCode) {
     if (cursorMode){
      // Held arrows keep moving the cursor. Select, the hotkey and the move key are left out so
      // a held key does not send repeated pointer presses or toggle back and forth.
      if (keyCode != this.selectkey && keyCode != this.hotkey && keyCode != this.movekey)
        this.keyPressed(keyCode);  //选择抓取的时候就不重复关键键
     }else{
       this.KeyPressed(keyCode);
     }
  }
   public void keyReleased(int keyCode) {
     if (cursorMode){
      // Releasing select sends pointerReleased at the cursor, pairing the pointerPressed sent when
      // it was pressed.
      if (keyCode == this.selectkey)
          this.pointerReleased(curx,cury);     //为对应触屏画面激活
      // Releasing an arrow while dragging ends the drag with a pointer release there and moves
      // the cursor back to where the drag began (oldx, oldy).
      if (((keyCode == upkey)||(keyCode == downkey)||(keyCode == leftkey)||(keyCode == rightkey))&&(pressed))
      {
       System.out.println("Drag the end!");
       this.pointerReleased(curx,cury);
       curx = oldx;
       cury = oldy;
       pressed = false;
       this.repaint();
      }
     }else{
      this.KeyReleased(keyCode);
     }
  }
   public void keyPressed(int keyCode) {
     // Checked first, so the hotkey never reaches KeyPressed; if two settings share a key code,
     // the earlier branch here wins.
     if (keyCode == this.hotkey){           //此设置为激活键,激活进入滚动
      if (cursorMode)
        cursorMode = false;   //在激活状态,再按一次是取消激活
       else
        cursorMode = true;
      this.repaint();
     }else if (keyCode == this.movekey){      //拖动操做
       if (cursorMode == false){
        this.KeyPressed(keyCode);
       }else{
       // The move key toggles a drag: starting sends pointerPressed and remembers the start in
       // oldx and oldy, stopping sends pointerReleased.
       if (pressed){                           //FROM TRUE TO FALSE;结束抓取
           this.pointerReleased(curx,cury);
           pressed = false;
       }else{
           this.pointerPressed(curx,cury);
       oldx = curx;
       oldy = cury;
           pressed = true;
       }
       this.repaint();
       }
     }else if ((keyCode == upkey)||(keyCode==this.downkey)||(keyCode == this.leftkey)||(keyCode == this.rightkey)){
       if (cursorMode == false){
        this.KeyPressed(keyCode);
       }else{
       // Each step is applied while the coordinate is still in range, so the cursor can overshoot
       // once before clamping. With height 208, cury 200 goes to 210 on down and then to 208;
       // going up, 5 becomes -5 and then 0.
       if (keyCode == upkey){  //上向键操做
           if (cury>0)
           cury-=steppix;
           else cury = 0;
       }
       if (keyCode == this.downkey){  //下向键操做
           if (cury<this.getHeight())
           cury += steppix;
           else
               cury = this.getHeight();
       }
       if (keyCode == this.leftkey){  //左向键操做
           if (curx>0)
           curx -= steppix;
           else
               curx = 0;
       }
       if (keyCode == this.rightkey){  //右向键操做
           if (curx<this.getWidth())
           curx += steppix;
           else
               curx = this.getWidth();
       }
       // During a drag, every move also sends pointerDragged at the new position.
       if (pressed)   this.pointerDragged(curx,cury);      //在抓取之后的移动
       this.repaint();
       }
     }else if (keyCode == this.selectkey){        //选择键
         if (cursorMode == false){
             this.KeyPressed(keyCode);
        }else{
            this.pointerPressed(curx,cury);    //触屏选择效果
            // firsts is never cleared, so the message box stays hidden after the first select.
            firsts = true;                     //第一次操作
            this.repaint();                    //重画界面
         }
     }else{
        this.KeyPressed(keyCode);
    }
  }
}
