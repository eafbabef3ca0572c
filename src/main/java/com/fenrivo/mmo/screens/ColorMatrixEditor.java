/*
 * Lets the player tune a 5x5 color matrix for their hero using nine sliders, with a live preview.
 * Each slider listener stores its value in a field and calls updateHero. updateHero rebuilds the
 * whole matrix from all stored values on every change and sets it on the scenario's hero. Accept
 * sends the last built matrix as a "/colormatrix" chat command, then clears the stage and closes
 * the window. Close does the same without sending.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.TextUtil;

public class ColorMatrixEditor implements  GdxWindow {
    /**
     * Stays null until a slider first changes, so accept sends nothing if nothing was touched.
     */
    private float[] matrix;
    /**
     * Hue angles are in degrees. The per-channel scales sr, sg and sb start at 1, so the initial
     * matrix is the identity.
     */
    private float hr, hg, hb, b, s, sr = 1, sg = 1, sb = 1;
    private int c;
    private final Scenario scenario;


  public ColorMatrixEditor(final GameScreen gameScreen, final MMOGame game, final Scenario scenario) {
    this.scenario = scenario;

      // Landscape gets a wider viewport so three sliders fit on each row.
      int viewportWidth =  isHorizontal() ? 1200 : 500;
      int viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
      game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
      game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

      final Table table = new Table(game.getSkin());
      table.setFillParent(true);
      game.getStage().addActor(table);

      table.top();

      // Ranges: brightness 0..1 in steps of 0.1, saturation 0..100, contrast 0..5 in whole steps,
      // each hue 0..360 degrees, and each channel scale -1..2 in steps of 0.1.
      final Slider brightness = new Slider(0, 1, 0.1f, false, game.getSkin());
      final Slider saturation = new Slider(0, 100, 1, false, game.getSkin());
      final Slider contrast = new Slider(0, 5, 1, false, game.getSkin());
      final Slider hueR = new Slider(0, 360, 1, false, game.getSkin(), "red");
      final Slider hueG = new Slider(0, 360, 1, false, game.getSkin(), "green");
      final Slider hueB = new Slider(0, 360, 1, false, game.getSkin(), "blue");
      final Slider sR = new Slider(-1, 2, 0.1f, false, game.getSkin(), "red");
      final Slider sG = new Slider(-1, 2, 0.1f, false, game.getSkin(), "green");
      final Slider sB = new Slider(-1, 2, 0.1f, false, game.getSkin(), "blue");

      final ImageButton acceptButton = new ImageButton(game.getSkin());
      Drawable d = game.getSkin().getDrawable("tiles_button");
      acceptButton.setStyle(new ImageButton.ImageButtonStyle(d, d, d, d, d, d));
      final ImageButton closeButton = new ImageButton(game.getSkin());

      // Matches the sr/sg/sb defaults. These values are set before any listener is added, so no
      // updateHero call happens here.
      sR.setValue(1);
      sG.setValue(1);
      sB.setValue(1);

      brightness.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                b = brightness.getValue();

              updateHero();
            }
          });

      saturation.addListener(new ChangeListener() {
                                 @Override
                                 public void changed(ChangeEvent event, Actor actor) {
                                     s = saturation.getValue();

                                     updateHero();
                                 }
                             });


      contrast.addListener(new ChangeListener() {
                               @Override
                               public void changed(ChangeEvent event, Actor actor) {
                                   c  = (int) contrast.getValue();

                                   updateHero();
                               }
                           });

      hueR.addListener(new ChangeListener() {
                               @Override
                               public void changed(ChangeEvent event, Actor actor) {
                                   hr  = hueR.getValue();

                                   updateHero();
                               }
                           });


      hueG.addListener(new ChangeListener() {
                           @Override
                           public void changed(ChangeEvent event, Actor actor) {
                               hg  = hueG.getValue();

                               updateHero();
                           }
                       });

      hueB.addListener(new ChangeListener() {
                           @Override
                           public void changed(ChangeEvent event, Actor actor) {
                               hb  = hueB.getValue();

                               updateHero();
                           }
                       });



      sR.addListener(new ChangeListener() {
                         @Override
                         public void changed(ChangeEvent event, Actor actor) {
                             sr  = sR.getValue();

                             updateHero();
                         }
                     });

      sG.addListener(new ChangeListener() {
                         @Override
                         public void changed(ChangeEvent event, Actor actor) {
                             sg  = sG.getValue();

                             updateHero();
                         }
                     });

      sB.addListener(new ChangeListener() {
                         @Override
                         public void changed(ChangeEvent event, Actor actor) {
                             sb  = sB.getValue();

                             updateHero();
                         }
                     });


      closeButton.addListener(new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
              game.getStage().clear();
              gameScreen.closeWindow();

          }
      });


      acceptButton.addListener(new ChangeListener() {
                                 @Override
                                 public void changed(ChangeEvent event, Actor actor) {
                                     // matrix is null when no slider moved, so accepting then only
                                     // closes the window.
                                     if (matrix != null) {
                                         String cmd = "/colormatrix " + TextUtil.joinFloat(matrix);
                                         scenario.sendPacket(new MMONetwork.PacketChatMsg(cmd));
                                     }
                                     game.getStage().clear();
                                     gameScreen.closeWindow();
                                 }
                             }
      );

      // In portrait every slider gets its own row. In landscape the rows break only after
      // contrast, hueB and sB, giving rows of brightness/saturation/contrast, then the three hues,
      // then the three channel scales.
      table.add(brightness).minWidth(300);
      if (!isHorizontal())
          table.row();
      table.add(saturation).minWidth(300);
      if (!isHorizontal())
          table.row();
      table.add(contrast).minWidth(300);
      table.row();
      table.add(hueR).minWidth(300);
      if (!isHorizontal())
          table.row();
      table.add(hueG).minWidth(300);
      if (!isHorizontal())
          table.row();
      table.add(hueB).minWidth(300);
      table.row();
      table.add(sR).minWidth(300);
      if (!isHorizontal())
          table.row();
      table.add(sG).minWidth(300);
      if (!isHorizontal())
          table.row();
      table.add(sB).minWidth(300);

      table.row();
      table.add(closeButton).left();
      table.row();
      table.add(acceptButton).left();

  }

    private void updateHero() {
        // Row-major 5x5 with entry (row i, column j) at index i*5+j. The diagonal holds the
        // channel scales sr, sg, sb, then 1 and 1.
        float[] matrixInitial =  new float[]{sr, 0, 0, 0, 0, 0, sg, 0, 0, 0, 0, 0, sb, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};

        // Each adjustment multiplies the running matrix on the right by a new matrix. Matrix
        // products do not commute, so changing this order changes the resulting color.
        matrix = adjustHueB(matrixInitial, hb);
        matrix = adjustHueG(matrix, hg);
        matrix = adjustHueR(matrix, hr);
        matrix = adjustContrast(matrix, c);
        matrix = adjustBrightness(matrix, b);
        matrix = adjustSaturation(matrix, s);


        scenario.getHero().setColorMatrix(matrix);
    }

    /**
     * Checked on every call. A square screen counts as portrait.
     */
    private boolean isHorizontal() {
        return Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
    }


    // Multiplies two s x s matrices stored row by row in flat arrays
    public static float[] multiplyMatrices(float[] firstMatrix, float[] secondMatrix, int s) {
        // Java zero-fills new float arrays, so the += sums start from 0. Entry (i, j) is the dot
        // product of row i of the first matrix and column j of the second.
        float[] product = new float[s * s];
        for (int i = 0; i < s; i++) {
            for (int j = 0; j < s; j++) {
                for (int k = 0; k < s; k++) {
                    product[i * s + j] +=
                            firstMatrix[i * s + k] * secondMatrix[k * s + j];
                }
            }
        }
        return product;
    }


    public static float[] adjustBrightness(float[] matrix, float brightness) {
        // Clamped to [-1, 1]. At exactly 0 the same input array is returned, not a copy.
        brightness = cleanValue(brightness, 1.0f) ;
        if (brightness == 0f) {
            return matrix;
        }
        // Identity plus the brightness value in the fifth column of the first three rows. For a
        // vector (r, g, b, a, 1), each color channel gains that value, e.g. 0.5.
        float[] mat = new float[]{1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};

        return multiplyMatrices(matrix, mat, 5);
    }

    public static float[] adjustHueR(float[] matrix, float value) {

        // Rotates the G-B plane and leaves R untouched. At 90 degrees, cos is 0 and sin is 1, so
        // the second row becomes (0, 0, 1, 0, 0) and the third becomes (0, -1, 0, 0, 0).
        double hx = Math.toRadians(value);
        float[] mat = new float[]{1, 0, 0, 0, 0, 0, (float) Math.cos(hx), (float) Math.sin(hx), 0, 0, 0, -(float) Math.sin(hx), (float) Math.cos(hx), 0,
                0, 0, 0, 0, 1, 0,0, 0, 0, 0, 1};
        return multiplyMatrices(matrix, mat, 5);
    }
    public static float[] adjustHueG(float[] matrix, float value) {

        // Rotates the R-B plane and leaves G untouched. At 0 degrees the matrix is the identity.
        double hx = Math.toRadians(value);

        float[] mat =
                new float[]{(float) Math.cos(hx), 0, -(float) Math.sin(hx), 0, 0, 0, 1, 0, 0, 0, (float) Math.sin(hx), 0, (float) Math.cos(hx), 0, 0, 0, 0, 0, 1, 0,0, 0, 0, 0, 1};
        return multiplyMatrices(matrix, mat, 5);
    }


    public static float[] adjustHueB(float[] matrix, float value) {

        // Rotates the R-G plane and leaves B untouched.
        double hx = Math.toRadians(value);

        float[] mat =
                new float[]{(float) Math.cos(hx), (float) Math.sin(hx), 0, 0, 0, -(float) Math.sin(hx), (float) Math.cos(hx), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};
        return multiplyMatrices(matrix, mat, 5);
    }

    public static float[] adjustSaturation(float[] matrix, float saturation) {
        // Clamped to [-100, 100], and 0 returns the input array unchanged.
        saturation = cleanValue(saturation, 100);
        if (saturation == 0f) {
            return matrix;
        }
        // Positive values scale three times faster than negative ones. At 100, x = 4; at 50, x =
        // 2.5; at -100, x = 0. With x = 0 every row holds only the luminance weights, which gives
        // grayscale.
        float x = 1 + ((saturation > 0) ? 3 * saturation / 100 : saturation / 100);
        // The three weights sum to 1.0, so a gray input, with equal channels, stays gray for any
        // x.
        float lumR = 0.3086f;
        float lumG = 0.6094f;
        float lumB = 0.0820f;

        float[] mat = new float[]{lumR * (1 - x) + x, lumG * (1 - x), lumB * (1 - x), 0, 0,
                lumR * (1 - x), lumG * (1 - x) + x, lumB * (1 - x), 0, 0,
                lumR * (1 - x), lumG * (1 - x), lumB * (1 - x) + x, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        return multiplyMatrices(matrix, mat, 5);
    }

    public static float[] adjustContrast(float[] matrix, int i) {

        // Divides by 180, so the slider's 0..5 gives a factor from 1 to about 1.0278.
        float cntrs = ((float) i) / 180;
        float factor = cntrs + 1;
        // Chosen so that 127.5 maps to itself: 127.5 * factor + translate = 127.5. At i = 5,
        // translate is about -3.54; at i = 0 it is 0, giving the identity.
        float translate = (-0.5f * factor + 0.5f) * 255f;
        float[] cntr = new float[]{factor, 0, 0, 0, translate, 0, factor, 0, 0, translate, 0, 0, factor, 0, translate, 0, 0, 0, 1, 0,0, 0, 0, 0, 1};
        return multiplyMatrices(matrix, cntr, 5);

    }
    /**
     * Limits p_val to [-p_limit, p_limit]. For example, cleanValue(150, 100) returns 100 and
     * cleanValue(-2, 1) returns -1.
     */
    private static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }



}
